/*
 * Turns incoming M-PESA receipts into queued offer executions, and decides whether each
 * transaction the shared queue dispatcher offers may be dialed now. onLiveMessage checks a receipt
 * against the pause flag, payment resolution, channel and block settings. It then matches the
 * receipt to an active offer by exact price and either defers it to that offer's next window or
 * submits it to the durable queue under a PREFIX id, then calls resume. resume refreshes the
 * ongoing status notification and installs an execution adapter. The adapter classifies the id,
 * checks blocking, Accessibility, SIM and phone permission, and then either dispatches the
 * transaction or defers it with a reason. setupWarnings supplies the notification text through
 * statusText.
 */
package co.belrovik.automation.engine.messages

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import co.belrovik.automation.engine.execution.ExecutionCoordinator
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.OfferScheduler
import co.belrovik.automation.engine.execution.PreparedExecutionQueue
import co.belrovik.automation.engine.execution.TransactionWakeLock
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferExecutionSettings
import co.belrovik.automation.engine.offers.OfferMode
import co.belrovik.automation.engine.ussd.AndroidUssdTransport
import co.belrovik.automation.engine.ussd.InteractiveUssdSession
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object MpesaAutomation {
  /**
   * Ids built as PREFIX plus the message id let a repeated receipt find its own transaction. The
   * adapter lets such ids run only while enabled() is true at dispatch time.
   */
  private const val PREFIX = "auto-mpesa-"
  private const val NOTIFICATION = 2914
  private const val SIM_PENDING =
    "Waiting for execution SIM verification. Re-select the execution SIM in Profile."
  private const val TRACE = "BingwaAutoTrace"
  const val CHANNEL = "bingwa_sms_listener"

  private fun trace(message: String) = Log.i(TRACE, message)

  private fun stop(reason: String) = trace("Stopped: $reason")

  /**
   * The hex-and-dash rule runs first, then the digit rule, then the text is cut to 180 characters.
   * For example, "ref 0123456789 failed" has only 10 digits, so the 12-character rule misses it,
   * the 7-digit rule catches it, and the result is "ref [redacted] failed".
   */
  private fun safeReason(reason: String): String =
    reason
      .replace(Regex("[0-9A-Fa-f-]{12,}"), "[redacted]")
      .replace(Regex("[0-9]{7,}"), "[redacted]")
      .take(180)

  /**
   * page names the screen where the user can fix the problem: "Settings", "Profile" or "Offers".
   */
  data class SetupWarning(val message: String, val page: String)

  private fun prefs(context: Context) = context.getSharedPreferences("bingwa_mpesa_automation", Context.MODE_PRIVATE)
  fun enabled(context: Context) = prefs(context).getBoolean("enabled", false)
  /**
   * The flag is written with apply, and the adapter reads enabled() on every dispatch. Calling
   * resume afterwards updates the notification and reinstalls the adapter without waiting for the
   * next receipt.
   */
  fun setEnabled(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean("enabled", enabled).apply()
    OfferScheduler.restoreReceipts(context)
    resume(context)
  }

  /**
   * Each call builds a fresh transport and coordinator and replaces the dispatcher's adapter, so
   * calling it repeatedly is harmless. The adapter reads queue and settings state each time it is
   * invoked rather than capturing it here.
   */
  fun resume(context: Context) {
    val app = context.applicationContext
    showStatus(app)
    val queue = ExecutionQueueRegistry.get(app)
    val ussd = AndroidUssdTransport(app)
    val coordinator = ExecutionCoordinator(queue)
    val dispatcher = ExecutionQueueRegistry.dispatcher(app)
    dispatcher.setExecutionAdapter { transactionId ->
      val scheduledExecution = transactionId.startsWith("scheduled-") ||
        transactionId.startsWith("reward-")
      val portalExecution = transactionId.startsWith("portal-")
      val queuedTransaction = queue.transaction(transactionId)
      val operatorRetry = queue.isOperatorRetry(transactionId)
      // A manual transaction counts as confirmed only when it waits for a subscription and
      // automatic fallback is allowed.
      val confirmedManual = queuedTransaction?.waitingForSubscription == true &&
        queuedTransaction.automaticFallbackAllowed
      val automaticDialRetry = (queuedTransaction?.deferredDialRetryCount ?: 0) > 0
      val incomingExecution =
        (enabled(app) && transactionId.startsWith(PREFIX))
      // The first matching branch wins, so an auto-mpesa id that is also an operator retry is
      // labelled "operator retry". This matters because the label chooses the stop message below.
      val transactionSource = when {
        scheduledExecution -> "scheduled/reward"
        portalExecution -> "portal"
        operatorRetry -> "operator retry"
        confirmedManual -> "confirmed manual transaction"
        automaticDialRetry -> "automatic dial retry"
        transactionId.startsWith(PREFIX) -> "automatic receipt"
        else -> "manual"
      }
      trace("Dispatcher selected $transactionSource")
      // A dial retry only unlocks ids without PREFIX, so an automatic receipt with a retry count
      // still needs automation enabled. A plain manual id returns without deferring, which leaves
      // it at the head for manual execution.
      val allowed = scheduledExecution || portalExecution || incomingExecution ||
        operatorRetry || confirmedManual || (automaticDialRetry && !transactionId.startsWith(PREFIX))
      if (!allowed) {
        stop(
          if (transactionSource == "automatic receipt") {
            "automation disabled at dispatch; transaction remains queued"
          } else {
            "queue head reserved for manual execution"
          },
        )
        return@setExecutionAdapter
      }

      val snapshot = queue.snapshot(transactionId)
      // A blocked recipient cancels the queue entry instead of deferring it, so the entry is not
      // offered again.
      queuedTransaction?.let { queued ->
        if (
          PaymentProcessingSettings(app)
            .blocked(queued.recipient, queued.customerName)
        ) {
          stop("dispatcher recipient blocked; queue entry cancelled")
          queue.cancelQueued(transactionId)
          return@setExecutionAdapter
        }
      }
      // Advanced-mode offers are deferred until the Accessibility service context exists, because
      // the interactive USSD session depends on it.
      if (
        snapshot?.mode == OfferMode.ADVANCED &&
        InteractiveUssdSession.serviceContext == null
      ) {
        dispatcher.deferForCurrent(
          transactionId,
          "Waiting for Bingwa Accessibility to connect",
        )
        stop("dispatcher Accessibility service disconnected; transaction remains queued")
        return@setExecutionAdapter
      }
      // For scheduled, portal, retry and confirmed-manual work, the snapshot's own slot is kept
      // and only checked to resolve as Ready. For automatic receipts and operator retries, the
      // offer's preferred or profile SIM from executionSim is used. The result is slot paired with
      // subscription id, or null.
      val configuredSim = snapshot?.let { execution ->
        if (scheduledExecution || portalExecution || automaticDialRetry ||
          confirmedManual
        ) {
          (ussd.resolveSimSlot(execution.simSlot) as? AndroidUssdTransport.Result.Ready)
            ?.let { execution.simSlot to it.subscriptionId }
        } else executionSim(app, execution.offerId)
      }
      // When the chosen slot differs from the queued one, the queued SIM is rewritten and the
      // snapshot re-read. If the rewrite fails, the old snapshot is kept and the gate below fails
      // on the mismatch.
      val verifiedSnapshot = if (
        snapshot != null &&
        configuredSim != null &&
        snapshot.simSlot != configuredSim.first &&
        queue.updateQueuedSim(transactionId, configuredSim.first)
      ) {
        queue.snapshot(transactionId)
      } else {
        snapshot
      }
      // Dialing requires a snapshot, a matching slot, a slot that still resolves to the same
      // subscription id, and CALL_PHONE. A SIM swapped in the same slot fails the third check.
      if (
        verifiedSnapshot != null &&
        configuredSim != null &&
        verifiedSnapshot.simSlot == configuredSim.first &&
        ussd.resolveSimSlot(configuredSim.first) ==
          AndroidUssdTransport.Result.Ready(configuredSim.second) &&
        app.checkSelfPermission(android.Manifest.permission.CALL_PHONE) ==
          PackageManager.PERMISSION_GRANTED
      ) {
        // Preflight works on the queue head, so a Ready outcome for a different id is treated as a
        // wait rather than dispatching the wrong transaction.
        val dispatcherPreflight = coordinator.preflightNext(ussd)
        if (
          dispatcherPreflight is ExecutionCoordinator.Outcome.Ready &&
          dispatcherPreflight.transactionId == transactionId
        ) {
          trace("Preflight passed; handing execution to dialer")
          TransactionWakeLock.dispatch(
            app,
            queue,
            coordinator,
            ussd,
            transactionId,
            verifiedSnapshot.mode,
            verifiedSnapshot.simSlot,
          )
        } else {
          // Coordinator reasons are redacted before they reach both the log and the deferral text
          // shown to the user.
          val preflightReason = when (dispatcherPreflight) {
            is ExecutionCoordinator.Outcome.Waiting -> safeReason(dispatcherPreflight.reason)
            is ExecutionCoordinator.Outcome.Rejected -> safeReason(dispatcherPreflight.reason)
            is ExecutionCoordinator.Outcome.Ready -> "another transaction is at the head of the queue"
            else -> "unexpected preflight outcome"
          }
          stop("dial preflight: $preflightReason; transaction remains queued")
          dispatcher.deferForCurrent(transactionId, preflightReason)
        }
      } else {
        // The reasons are checked in the same order as the gate. A slot whose subscription changed
        // falls to the last branch. That text contains "SIM", so the deferral shows SIM_PENDING,
        // while "Phone permission missing" is deferred with its own text.
        val gateReason = when {
          verifiedSnapshot == null -> "prepared execution missing"
          configuredSim == null -> "execution SIM missing"
          verifiedSnapshot.simSlot != configuredSim.first ->
            "queued SIM differs from the selected SIM"
          app.checkSelfPermission(android.Manifest.permission.CALL_PHONE) !=
            PackageManager.PERMISSION_GRANTED -> "Phone permission missing"
          else -> "execution SIM verification failed"
        }
        stop("dispatcher: $gateReason; transaction remains queued")
        dispatcher.deferForCurrent(
          transactionId,
          if (gateReason.contains("SIM", ignoreCase = true)) {
            // SIM problems show the generic re-select hint.
            SIM_PENDING
          } else gateReason,
        )
      }
    }
  }

  /**
   * Records the reason on the inbox entry and logs it. The queue is not touched, so nothing is
   * submitted for that receipt.
   */
  private fun needsReview(inbox: MpesaInbox, messageId: String, reason: String) {
    inbox.saveAutomationReason(messageId, reason)
    stop(reason)
  }

  /**
   * Synchronized on the object, so within one process two receipts cannot both pass the
   * existing-transaction check and submit twice.
   */
  @Synchronized
  fun onLiveMessage(
    context: Context,
    inbox: MpesaInbox,
    messageId: String,
    body: String,
    expectedOfferId: String? = null,
  ) {
    trace("Receipt reached automatic matcher")
    // Reserved or ineligible entries return without saving a reason, leaving their inbox state
    // unchanged.
    if (!inbox.canMatch(messageId)) {
      stop(
        if (inbox.shopReserved(messageId)) {
          "receipt is reserved for website payment verification"
        } else {
          "inbox entry is not eligible for matching"
        },
      )
      return
    }
    if (!enabled(context)) {
      needsReview(inbox, messageId, "Automatic processing is paused")
      return
    }
    OfferExecutionSettings.initialize(context)
    val payment = ClientContacts.resolvePayment(context, body)
    if (payment == null) {
      needsReview(inbox, messageId, "Payment or recipient could not be verified")
      return
    }
    val settings = PaymentProcessingSettings(context)
    if (!settings.allows(payment.channel)) {
      needsReview(inbox, messageId, "Payment channel is disabled")
      return
    }
    if (settings.blocked(payment.phone, payment.customerName)) {
      needsReview(inbox, messageId, "Customer is blocked")
      return
    }
    // compareTo ignores scale, so a payment of 50.00 matches a price of 50, which equals() would
    // reject.
    val matchingOffers = OfferCatalogStore(context).all()
      .filter { it.active && payment.amount.compareTo(BigDecimal.valueOf(it.priceKes.toLong())) == 0 }
    val receivedAt = inbox.historyMessage(messageId)?.receivedAt ?: System.currentTimeMillis()
    // Live receipts are judged at their arrival time. A replay with expectedOfferId is judged at
    // the current Nairobi time, since its window should now be open.
    val matchTime = if (expectedOfferId == null) {
      Instant.ofEpochMilli(receivedAt).atZone(ZoneId.of("Africa/Nairobi"))
    } else {
      ZonedDateTime.now(ZoneId.of("Africa/Nairobi"))
    }
    // A replay must still find its own offer among the matches. Otherwise the first offer open at
    // matchTime wins. If none is open but exactly one matches, that offer is taken and deferred
    // below; two closed 50 KES offers go to review instead.
    val offer = if (expectedOfferId != null) {
      matchingOffers.firstOrNull { it.id == expectedOfferId }
        ?: return needsReview(inbox, messageId, "Scheduled offer no longer matches this payment")
    } else {
      matchingOffers.firstOrNull { OfferExecutionSettings.canStart(it.id, matchTime) }
      ?: if (matchingOffers.size == 1) matchingOffers.single() else {
        val reason = if (matchingOffers.isEmpty()) {
          "No active offer matches this amount"
        } else {
          "No offer was active for this amount when the payment arrived"
        }
        return needsReview(inbox, messageId, reason)
      }
    }
    trace("One active offer matched")
    // A deferred receipt is saved with its next opening and the customer is told the window.
    // Nothing is queued, and a missing window or a failed save sends the receipt to review.
    if (!OfferExecutionSettings.canStart(offer.id, matchTime)) {
      val nextWindow = OfferExecutionSettings.nextActiveWindow(offer.id)
        ?: return needsReview(inbox, messageId, "Offer active hours are invalid")
      val notBefore = nextWindow.opens.toInstant().toEpochMilli()
      if (!OfferScheduler.deferReceipt(context, messageId, offer.id, notBefore)) {
        return needsReview(inbox, messageId, "Could not save the schedule for this receipt")
      }
      val timeFormat = DateTimeFormatter.ofPattern("HH:mm")
      val start = nextWindow.opens.format(timeFormat)
      val end = nextWindow.closes.format(timeFormat)
      inbox.saveAutomationReason(
        messageId,
        "Scheduled: $start to $end EAT; next opening ${nextWindow.opens.toLocalDate()}",
      )
      CustomerSms.onDeferredReceipt(
        context,
        messageId,
        offer.id,
        offer.name,
        payment,
        inbox.paymentReference(messageId),
        start,
        end,
        nextWindow.opens.toLocalDate().toString(),
      )
      return
    }
    // Slot fallback order is the verified execution SIM, then the offer's preferred slot, then the
    // profile slot, then 0.
    val executionSim = executionSim(context, offer.id)
    var simPendingReason: String? = null
    val simSlot = executionSim?.first ?: OfferExecutionSettings.preferredSim(offer.id) ?: selectedSim(context)?.first ?: 0
    // An unverified SIM still queues the transaction, with a pending reason.
    val ussd = AndroidUssdTransport(context)
    val simReady = ussd.resolveSimSlot(simSlot)
    // The transaction still queues without a verified SIM. The pending reason records why, and the
    // adapter's own SIM gate defers it at dispatch.
    if (executionSim == null) {
      simPendingReason = SIM_PENDING
    } else if (
      simReady != AndroidUssdTransport.Result.Ready(executionSim.second)
    ) {
      simPendingReason = when (simReady) {
        is AndroidUssdTransport.Result.Error ->
          "Waiting for execution SIM: ${simReady.reason}"
        else -> SIM_PENDING
      }
    }
    val queue = ExecutionQueueRegistry.get(context)
    // A non-durable journal stops the receipt before submission.
    if (!queue.isDurable) return needsReview(inbox, messageId, "Execution journal is unavailable")
    val transactionId = "$PREFIX$messageId"
    // Reuse the transaction that already exists for this receipt.
    val existing = queue.transaction(transactionId)
      ?: queue.transaction("mpesa-$messageId")
    if (existing != null) {
      trace("Receipt already has a transaction: ${existing.status}")
      inbox.markQueued(messageId, existing.id)
      if (existing.id == transactionId) resume(context)
      return
    }
    val submission = queue.submit(
      offer,
      payment.phone,
      simSlot,
      transactionId,
      payment.customerName,
    )
    when (submission) {
      is PreparedExecutionQueue.Submission.Accepted -> {
        inbox.markQueued(messageId, submission.transaction.id)
        // The pending reason is attached after acceptance. resume still runs, so a ready SIM can
        // dispatch at once.
        simPendingReason?.let { queue.recordPendingReason(submission.transaction.id, it) }
        trace(
          if (simPendingReason == null) {
            "Automatic transaction queued"
          } else {
            "Automatic transaction pending: $simPendingReason"
          },
        )
        resume(context)
      }
      is PreparedExecutionQueue.Submission.Rejected -> {
        // Rejection reasons are redacted one by one and joined with ", ".
        needsReview(
          inbox,
          messageId,
          "queue rejected: ${submission.reasons.joinToString { safeReason(it) }}",
        )
      }
    }
  }

  /**
   * A preferred SIM for the offer must resolve as Ready, otherwise the result is null with no
   * fallback to the profile SIM. Without a preferred SIM, the profile SIM is returned unverified.
   */
  private fun executionSim(context: Context, offerId: String): Pair<Int, Int>? {
    val preferredSim = OfferExecutionSettings.preferredSim(offerId)
    if (preferredSim != null) {
      val transport = AndroidUssdTransport(context)
      val ready = transport.resolveSimSlot(preferredSim) as? AndroidUssdTransport.Result.Ready ?: return null
      return preferredSim to ready.subscriptionId
    }
    return selectedSim(context)
  }

  /**
   * The default of -1 means unset. Only slots 0 and 1 with a non-negative subscription id are
   * accepted.
   */
  private fun selectedSim(context: Context): Pair<Int, Int>? {
    val preferences = context.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE)
    val slot = preferences.getInt("slot", -1)
    val subscriptionId = preferences.getInt("subscription_id", -1)
    return if (slot in 0..1 && subscriptionId >= 0) slot to subscriptionId else null
  }

  /**
   * The order of checks matters, because statusText shows only the first warning.
   */
  internal fun setupWarnings(app: Context): List<SetupWarning> {
    val warnings = mutableListOf<SetupWarning>()
    if (app.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
      warnings += SetupWarning("Allow SMS permission to receive M-PESA payments.", "Settings")
    }
    if (
      app.checkSelfPermission(Manifest.permission.CALL_PHONE) !=
      PackageManager.PERMISSION_GRANTED ||
      app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      warnings += SetupWarning("Allow Phone permissions to detect SIMs and dial.", "Settings")
    }
    if (InteractiveUssdSession.serviceContext == null) {
      warnings += SetupWarning("Connect Bingwa Accessibility to execute advanced offers.", "Settings")
    }
    val selectedSim = selectedSim(app)
    if (selectedSim == null) {
      warnings += SetupWarning("Choose an execution SIM.", "Profile")
    } else {
      val (slot, subscriptionId) = selectedSim
      val ready = AndroidUssdTransport(app).resolveSimSlot(slot)
      if (ready != AndroidUssdTransport.Result.Ready(subscriptionId)) {
        warnings += SetupWarning(
          "Re-select the active execution SIM. Android could not verify the saved SIM.",
          "Profile",
        )
      } else {
        // Balance is checked only for a verified SIM, under a key combining slot and subscription.
        // A missing or unparseable value gives no warning. Slot 0 at 49.5 reads "SIM 1: last
        // checked KSh 49.5".
        val balance = app
          .getSharedPreferences("bingwa_airtime_balance", Context.MODE_PRIVATE)
          .getString("balance_${slot}_$subscriptionId", null)?.toBigDecimalOrNull()
        if (balance != null && balance < BigDecimal.valueOf(50)) {
          warnings += SetupWarning(
            "Low airtime on SIM ${slot + 1}: last checked KSh ${balance.toPlainString()}. Top up or refresh the balance.",
            "Profile",
          )
        }
      }
    }
    val hasActiveOffer = OfferCatalogStore(app).all().any { it.active }
    if (!hasActiveOffer) warnings += SetupWarning("Enable an offer for automatic payment matching.", "Offers")
    if (notificationBlocked(app)) warnings += SetupWarning("Allow Bingwa notifications to receive background warnings.", "Settings")
    return warnings
  }

  fun statusText(app: Context): String {
    if (!enabled(app)) return "Automation paused"
    val warning = setupWarnings(app).firstOrNull()
    return warning?.message
      ?: "Listening for incoming M-PESA payments."
  }

  /**
   * A missing manager counts as blocked. An absent channel gives null, which is not
   * IMPORTANCE_NONE, so it is not blocked.
   */
  fun notificationBlocked(app: Context): Boolean {
    val manager = app.getSystemService(NotificationManager::class.java) ?: return true
    if (!manager.areNotificationsEnabled()) return true
    return manager.getNotificationChannel(CHANNEL)?.importance ==
      NotificationManager.IMPORTANCE_NONE
  }

  @SuppressLint("MissingPermission")
  fun showStatus(app: Context) {
    val manager = app.getSystemService(NotificationManager::class.java) ?: return
    if (!enabled(app)) {
      manager.cancel(NOTIFICATION)
      return
    }
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      return
    }
    manager.createNotificationChannel(
      NotificationChannel(
        CHANNEL,
        "M-PESA listener",
        NotificationManager.IMPORTANCE_LOW,
      ),
    )
    val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: return
    val pendingIntent = PendingIntent.getActivity(
      app,
      0,
      launchIntent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // If any setup check throws, the notification still posts with generic text.
    val status = runCatching { statusText(app) }
      .getOrDefault("Check execution setup in Bingwa.")
    val builder = Notification.Builder(app, CHANNEL)
      .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
      .setContentTitle("Bingwa Homas")
      .setContentText(status)
      .setStyle(Notification.BigTextStyle().bigText(status))
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setContentIntent(pendingIntent)
    try {
      // The fixed id replaces the previous status notification instead of adding another.
      manager.notify(NOTIFICATION, builder.build())
    } catch (_: SecurityException) {
      // Posting is skipped when notifications are not permitted.
    }
  }
}
