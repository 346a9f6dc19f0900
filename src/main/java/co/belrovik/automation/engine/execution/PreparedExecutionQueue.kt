package co.belrovik.automation.engine.execution

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import co.belrovik.automation.engine.offers.OfferDefinition
import co.belrovik.automation.engine.offers.OfferExecutionSettings
import co.belrovik.automation.engine.ussd.AirtimeBalanceRefresh
import co.belrovik.automation.engine.ussd.InteractiveUssdSession
import co.belrovik.automation.engine.ussd.UssdSignatureLearning
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Queue of prepared offer executions. Each queued transaction keeps the exact
 * prepared steps it will run, optionally persisted to an [ExecutionJournal].
 */
class PreparedExecutionQueue(
  private val engine: TransactionEngine = TransactionEngine(),
  private val journal: ExecutionJournal? = null,
) {
  /**
   * Every transaction the engine holds must have an entry here keyed by its id, because persist()
   * throws when one is missing. Add the entry before persisting and remove it only together with
   * the engine row.
   */
  private val prepared = mutableMapOf<String, PreparedOfferExecution>()
  private val uncertainIds = mutableSetOf<String>()
  private val acknowledgedIds = mutableSetOf<String>()
  private val hiddenIds = mutableSetOf<String>()

  init {
    journal?.let { store ->
      val recovered = store.recover()
      // The engine is restored first so that the recovered ids, blocked set and hidden set all
      // refer to rows that exist again.
      engine.restore(recovered.entries.map { it.transaction })
      recovered.entries.forEach { entry ->
        prepared[entry.transaction.id] =
          entry.snapshot.copy(steps = entry.snapshot.steps.map { it.copy() })
      }
      uncertainIds += recovered.blockedTransactionIds
      acknowledgedIds += recovered.acknowledgedTransactionIds
      hiddenIds += recovered.hiddenTransactionIds
    }
  }

  val isDurable: Boolean get() = journal != null

  private fun persist() {
    // Throws IllegalStateException if any engine transaction lacks a prepared snapshot. Callers
    // therefore store the snapshot in [prepared] before calling this, never after.
    journal?.save(engine.snapshot().map { transaction ->
      val snapshot = checkNotNull(prepared[transaction.id]) {
        "Missing snapshot for ${transaction.id}"
      }
      ExecutionJournal.Entry(transaction, snapshot)
    }, acknowledgedIds, hiddenIds)
  }

  /**
   * Listeners run later on the main looper, outside this object's lock, so a listener may call
   * back into the queue without running under the monitor.
   */
  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
  @Volatile var onQueueChanged: (() -> Unit)? = null

  private fun notifyChanged() {
    mainHandler.post { onQueueChanged?.invoke() }
  }

  @Synchronized
  /**
   * Prepares [offer] and adds it to the queue. With [immediate], the submission is
   * rejected while another dial or a blocking condition is active.
   */
  fun submit(
    offer: OfferDefinition,
    recipient: String,
    simSlot: Int,
    transactionId: String? = null,
    customerName: String? = null,
    immediate: Boolean = false,
    /** Operator dialing: relaxes the uncertain-outcome and backlog checks and jumps the queue when immediate. */
    operatorDial: Boolean = false,
    /** Skips the offer's active-hours check and marks the transaction as an operator retry. */
    manualRetry: Boolean = false,
  ): Submission {
    if (immediate) {
      immediateBlockReason(operatorDial)?.let { return Submission.Rejected(listOf(it)) }
    }
    // auto-mpesa-CODE and mpesa-CODE refer to the same receipt; reject if the other
    // form already has a transaction.
    val paymentAliasId = when {
      // Example: "auto-mpesa-ABC" maps to "mpesa-ABC", and "mpesa-ABC" maps to "auto-mpesa-ABC".
      // Any other id has no alias.
      transactionId?.startsWith("auto-mpesa-") == true -> transactionId.removePrefix("auto-")
      transactionId?.startsWith("mpesa-") == true -> "auto-$transactionId"
      else -> null
    }
    if (paymentAliasId != null && engine.get(paymentAliasId) != null) {
      return Submission.Rejected(listOf("This M-PESA receipt already has a transaction"))
    }
    val scheduledSale = transactionId?.startsWith("scheduled-") == true
    // Scheduled sales and manual retries bypass the active-hours check.
    if (!scheduledSale && !manualRetry && !OfferExecutionSettings.canStart(offer.id)) {
      return Submission.Rejected(listOf("Offer is outside its active hours."))
    }
    val route = OfferExecutionSettings.route(offer)
    val result = OfferExecutionPreparer.prepare(
      route, recipient, simSlot, requireExactSignature = route !== offer,
    )
    if (result is PreparationResult.Rejected) return Submission.Rejected(result.errors)
    val preparedOffer = (result as PreparationResult.Ready).snapshot
    val transaction = Transaction(
      id = transactionId ?: UUID.randomUUID().toString(),
      offerId = preparedOffer.offerId,
      recipient = preparedOffer.recipient,
      simSlot = preparedOffer.simSlot,
      customerName = customerName,
      operatorRetry = manualRetry,
      operatorDial = operatorDial && immediate,
    )
    if (!engine.enqueue(transaction)) return Submission.Rejected(listOf("Queue rejected transaction"))
    // Stores a fresh copy of each step, so later changes to the prepared result do not alter what
    // this transaction will dial. This must happen before persist() below.
    prepared[transaction.id] = preparedOffer.copy(steps = preparedOffer.steps.map { it.copy() })
    // Immediate operator dials and scheduled sales move to the front of the queue.
    if ((immediate && operatorDial) || scheduledSale) engine.prioritizeQueued(transaction.id)
    persist()
    // Immediate operator dials are already on screen and skip the change notification.
    if (!immediate || !operatorDial) notifyChanged()
    return Submission.Accepted(transaction)
  }

  /**
   * Returns a failed dial to the queue for a later retry and releases its wake lock.
   * Hidden transactions are not deferred.
   */
  @Synchronized
  internal fun deferDialRetry(id: String, retryCount: Int): Boolean {
    if (id in hiddenIds ||
      !engine.deferDialRetry(id, retryCount, persist = ::persist)
    ) return false
    TransactionWakeLock.release(id)
    // Clears the in-progress marker only if it still points at this transaction.
    if (paymentNotice.value.processingId == id) {
      paymentNotice.value = paymentNotice.value.copy(processingId = null)
    }
    notifyChanged()
    return true
  }


  @Synchronized
  fun claimNext(expectedId: String? = null): Pair<Transaction, PreparedOfferExecution>? {
    // When an id is expected, claim only if it is still the queue head.
    if (expectedId != null && engine.pending()?.id != expectedId) return null
    // No claim is made while an airtime balance refresh holds the carrier session.
    if (AirtimeBalanceRefresh.inProgress) return null
    val transaction = engine.next() ?: return null
    val snapshot = checkNotNull(prepared[transaction.id]) {
      "Missing prepared snapshot: do not execute"
    }
    // Persist the claimed state before the caller dials.
    persist()
    if (isPaymentExecution(transaction.id)) {
      paymentNotice.value = paymentNotice.value.copy(processingId = transaction.id)
    }
    // Returns a copy of the steps, so the executor's changes never reach the stored snapshot or
    // the journal.
    return transaction to snapshot.copy(steps = snapshot.steps.map { it.copy() })
  }

  /**
   * Claims the queue head only if it is [id], returning both the queued row as it was
   * before the claim and the claimed execution.
   */
  @Synchronized
  internal fun claimForCarrier(id: String): CarrierClaim? {
    // The queued row is captured before claimNext() changes its state, so returnUndialedClaim can
    // hand the engine the row as it was before the claim.
    val queued = engine.pending()?.takeIf { it.id == id } ?: return null
    val item = claimNext(expectedId = id) ?: return null
    return CarrierClaim(
      queued = queued,
      executing = item.first,
      snapshot = item.second,
    )
  }

  /** Returns a claim from [claimForCarrier] that was never dialed back to the queue. */
  @Synchronized
  internal fun returnUndialedClaim(
    claim: CarrierClaim,
    reason: String,
  ): Boolean {
    if (!engine.returnUndialedClaim(
        claim.queued, claim.executing, reason, persist = ::persist,
      )
    ) return false
    if (paymentNotice.value.processingId == claim.executing.id) {
      paymentNotice.value = paymentNotice.value.copy(processingId = null)
    }
    return true
  }

  @Synchronized fun pending(): Transaction? = engine.pending()
  /** Next queued transaction whose id is not in [excluding]. */
  @Synchronized internal fun pending(excluding: Set<String>): Transaction? =
    engine.pending(excluding)
  @Synchronized internal fun pendingCount(): Int = engine.pendingCount()
  @Synchronized internal fun deferQueued(id: String, reason: String): Boolean {
    if (!engine.deferQueued(id, reason)) return false
    persist()
    return true
  }

  /** Moves a queued transaction and its snapshot to SIM [slot] (0 or 1). */
  @Synchronized internal fun updateQueuedSim(id: String, slot: Int): Boolean {
    val transaction = engine.get(id) ?: return false
    val snapshot = prepared[id] ?: return false
    // Only slots 0 and 1 are accepted, and only for rows that are still queued.
    if (transaction.status != TransactionStatus.QUEUED || slot !in 0..1 ||
      !engine.updateQueuedSim(id, slot)) return false
    prepared[id] = snapshot.copy(simSlot = slot)
    persist()
    return true
  }

  @Synchronized
  fun isOperatorRetry(id: String): Boolean = engine.get(id)?.operatorRetry == true

  /** Whether a sale for [scheduleId] is still queued, executing or uncertain. */
  @Synchronized internal fun pendingScheduledSale(scheduleId: String): Boolean =
    engine.snapshot().any {
      // The trailing dash keeps schedule ids apart. For schedule "7", "scheduled-7-x" matches but
      // "scheduled-70-x" does not.
      it.id.startsWith("scheduled-$scheduleId-") &&
        (it.status in setOf(
          TransactionStatus.QUEUED,
          TransactionStatus.EXECUTING,
        ) || it.id in uncertainIds)
    }

  /**
   * Re-queues a failed payment, scheduled, automatic-fallback or operator-retry
   * transaction as its configured carrier-rejection fallback. Returns true if a
   * fallback was queued.
   */
  private fun tryRecovery(id: String, failureMessage: String): Boolean {
    if (id in hiddenIds) return false
    val transaction = engine.get(id) ?: return false
    val quickDialFallback = transaction.automaticFallbackAllowed
    // Automatic recovery applies only to payment, scheduled, quick-dial-fallback or operator-retry
    // rows.
    if (!id.startsWith("auto-mpesa-") &&
      !id.startsWith("mpesa-") &&
      !id.startsWith("scheduled-") &&
      !quickDialFallback &&
      !transaction.operatorRetry
    ) return false
    // Only ONE automatic recovery per original, so fallback failure can't loop.
    if (transaction.recoveryNote != null) return false
    val origin = prepared[id] ?: return false
    val fallback = prepareFallback(
      transaction, failureMessage, configuredOnly = false,
    ) ?: return false
    // The failure text is capped at 400 characters so a long carrier reply cannot swell the note.
    val automaticNote = (
      "${origin.offerName}: ${failureMessage.take(400)}" +
        " → ${fallback.offerName}"
      )
    // The fallback reuses the original id. Once it is queued, the original snapshot is replaced
    // and no longer kept.
    val recoveryEnqueued = engine.queueRecovery(id, fallback, automaticNote)
    if (!recoveryEnqueued) {
      return false
    }
    prepared[id] = fallback
    persist()
    notifyChanged()
    return true
  }

  /**
   * Builds the fallback snapshot for a transaction whose attempt ended with a carrier
   * rejection ([failureMessage]). Returns null when the failure is not a carrier
   * rejection, no recovery route applies, the route cannot start now, or its
   * preparation fails. Does not mutate the queue.
   */
  private fun prepareFallback(
    transaction: Transaction,
    failureMessage: String,
    configuredOnly: Boolean = false,
  ): PreparedOfferExecution? {
    // The "Carrier rejection: " prefix is stripped before classification. Messages without it are
    // classified as they are.
    val rejection =
      CarrierResultClassifier.rejection(failureMessage.removePrefix("Carrier rejection: "))
        ?: return null
    val route = OfferExecutionSettings.recovery(
      transaction.offerId, rejection, !configuredOnly,
    ) ?: return null
    if (!OfferExecutionSettings.canStart(route.offer.id)) return null
    val fallbackOffer = route.offer
    // The SIM is chosen per fallback offer, starting from the slot the failed attempt used.
    val fallbackSim = OfferExecutionSettings.recoverySim(
      fallbackOffer.id, transaction.simSlot,
    )
    val fallbackPrep = OfferExecutionPreparer.prepare(
      fallbackOffer, transaction.recipient, fallbackSim,
      requireExactSignature = route.inline,
    )
    return (fallbackPrep as? PreparationResult.Ready)?.snapshot
  }

  /**
   * The name of the fallback route that would be attempted for a failed transaction, or
   * null when none applies. Does not mutate the queue.
   */
  @Synchronized
  internal fun fallbackName(id: String): String? {
    val transaction = engine.get(id) ?: return null
    val message = transaction.result ?: return null
    if (transaction.status != TransactionStatus.FAILED ||
      transaction.recoveryNote != null
    ) return null
    return prepareFallback(transaction, message)?.offerName
  }


  /**
   * Manually queues the configured fallback for a failed transaction as a new,
   * prioritized transaction linked to the original.
   */
  @Synchronized
  internal fun runFallback(id: String): Submission {
    val transaction = engine.get(id) ?: return Submission.Rejected(listOf("Transaction unavailable."))
    val message = transaction.result
    if (transaction.status != TransactionStatus.FAILED || transaction.recoveryNote != null ||
      message == null
    ) {
      return Submission.Rejected(listOf("A fallback requires a failed transaction."))
    }
    // Operator-initiated: uncertain outcomes and the queued backlog don't block it.
    immediateBlockReason(operatorDial = true)?.let { return Submission.Rejected(listOf(it)) }
    // Reject if another attempt for this original or its receipt is pending or has an outcome.
    val receipt = PurchaseOutcome.receiptId(id)
    // Blocks a second attempt while a sibling retry of this row, or any row with the same receipt,
    // is pending or has a succeeded or uncertain outcome.
    if (engine.snapshot().any { other ->
        other.id != id &&
          (other.retriedFrom == id || (receipt != null && PurchaseOutcome.receiptId(other.id) == receipt)) &&
          other.status in setOf(
            TransactionStatus.QUEUED,
            TransactionStatus.EXECUTING,
            TransactionStatus.SUCCEEDED,
            TransactionStatus.TIMED_OUT,
            TransactionStatus.UNKNOWN,
          )
      }
    ) {
      return Submission.Rejected(listOf("Review the other attempt for this payment first."))
    }
    val snapshot = prepareFallback(transaction, message)
      ?: return Submission.Rejected(listOf("No configured fallback is available."))
    val fallbackId = UUID.randomUUID().toString().let { operationId ->
      if (receipt == null) operationId else "mpesa-$receipt-retry-$operationId"
    }
    // Because recoveryNote is set, tryRecovery will never chain another automatic fallback from
    // this transaction.
    val fallback = Transaction(
      id = fallbackId,
      offerId = snapshot.offerId,
      recipient = snapshot.recipient,
      simSlot = snapshot.simSlot,
      customerName = transaction.customerName,
      recoveryNote = "${prepared[id]?.offerName ?: transaction.offerId} → ${snapshot.offerName}",
      retriedFrom = id,
    )
    if (!engine.enqueue(fallback) || !engine.prioritizeQueued(fallbackId)) {
      return Submission.Rejected(listOf("Could not start the fallback."))
    }
    prepared[fallbackId] = snapshot
    persist()
    return Submission.Accepted(fallback)
  }

  @Synchronized
  fun complete(id: String, status: TransactionStatus, message: String?): Boolean {
    // A failure may be recovered; try that before the wake lock is released.
    if (status == TransactionStatus.FAILED && message != null && tryRecovery(id, message)) {
      TransactionWakeLock.release(id)
      return true
    }
    // Prefix the result with the transaction's recovery note, if any.
    val note = engine.get(id)?.recoveryNote
    // Example: with note "A → B" and message "Failed", the stored result is "A → B\nFailed".
    val finalResult = if (note == null) message else
      listOfNotNull(note, message).joinToString("\n")
    if (!engine.finish(id, status, finalResult)) return false
    TransactionWakeLock.release(id)
    // The row is read after finishing and before any deletion, so the callbacks below still
    // receive it when a hidden row is removed.
    val completed = engine.get(id)
    val completedOfferName = prepared[id]?.offerName
    // Uncertain outcomes block further dialing until acknowledged.
    if (status == TransactionStatus.UNKNOWN || status == TransactionStatus.TIMED_OUT) {
      uncertainIds += id
    }
    // A row hidden while executing is deleted once it finishes, along with all its bookkeeping.
    if (id in hiddenIds && engine.deleteTerminal(id)) {
      prepared.remove(id)
      hiddenIds -= id
      acknowledgedIds -= id
      uncertainIds -= id
    }
    persist()
    if (completed != null && id.startsWith("reward-")) onRewardSettled?.invoke(completed)
    if (completed != null && status == TransactionStatus.SUCCEEDED &&
      PurchaseOutcome.awardReference(id) != null &&
      PurchaseOutcome.isConfirmed(message)
    ) onConfirmedPurchase?.invoke(completed)
    if (completed != null && completedOfferName != null &&
      (status == TransactionStatus.SUCCEEDED || status == TransactionStatus.FAILED)
    ) onCustomerSms?.invoke(completed, completedOfferName, message.orEmpty())
    if (isPaymentExecution(id)) {
      paymentNotice.value = PaymentExecutionNotice(
        result = PaymentExecutionResult(
          id = id,
          status = status,
          completedAt = SystemClock.elapsedRealtime(),
        ),
      )
    }
    notifyChanged()
    return true
  }

  @Synchronized
  /** Records that an operator, without opening USSD, confirmed the transaction externally. */
  fun markManuallyCompleted(id: String): Boolean {
    val transaction = engine.get(id) ?: return false
    // Repeating the call on a succeeded row is a no-op that still reports success.
    if (transaction.status == TransactionStatus.SUCCEEDED) return true
    val reason = "Manually marked complete by operator; no new USSD was started."
    if (!engine.markManuallyCompleted(id, reason)) return false
    uncertainIds -= id
    acknowledgedIds += id
    val completed = engine.get(id)
    val completedOfferName = prepared[id]?.offerName
    persist()
    if (completed != null && id.startsWith("reward-")) onRewardSettled?.invoke(completed)
    if (completed != null && completedOfferName != null && isPaymentExecution(id)) {
      onCustomerSms?.invoke(completed, completedOfferName, reason)
    }
    notifyChanged()
    return true
  }

  @Synchronized fun acknowledgeUncertain(id: String): Boolean {
    if (id !in uncertainIds) return false
    uncertainIds -= id
    acknowledgedIds += id
    persist()
    notifyChanged()
    return true
  }

  /**
   * Returns the first uncertain id that is still present. mutableSetOf keeps insertion order.
   */
  @Synchronized fun blockedByUncertain(): String? = uncertainIds.firstOrNull()

  @Synchronized
  internal fun pendingReconciliationReason(id: String): String? {
    if (uncertainIds.isEmpty()) return null
    val receipt = PurchaseOutcome.receiptId(id)
    // An auto-mpesa- row waits while another execution for the same receipt is uncertain.
    if (id.startsWith("auto-mpesa-") && receipt != null &&
      uncertainIds.any { PurchaseOutcome.receiptId(it) == receipt }
    ) return "An earlier execution for this M-PESA receipt needs reconciliation."
    return null
  }

  @Synchronized fun transaction(id: String): Transaction? = engine.get(id)

  private var lastRetentionSweepAt = 0L
  private var lastRetentionRemovedIds: Set<String> = emptySet()

  /**
   * Deletes terminal rows that finished (or, lacking a finish time, were created) more
   * than [retentionMs] before [now]. Active and unacknowledged uncertain rows are never
   * eligible. Returns the removed ids.
   */
  @Synchronized
  fun pruneExpiredHistory(
    now: Long = System.currentTimeMillis(),
    retentionMs: Long = 24 * 60 * 60_000L,
  ): Set<String> {
    // Sweep at most once a minute; in between, return the previous result.
    if (now >= lastRetentionSweepAt && now - lastRetentionSweepAt < 60_000L) {
      return lastRetentionRemovedIds
    }
    lastRetentionSweepAt = now
    val cutoff = now - retentionMs
    // The default retention is 24 × 60 × 60,000 = 86,400,000 ms. Queued and executing rows never
    // qualify because they are not in the terminal status set.
    val expired = engine.snapshot().filter { transaction ->
      (transaction.status in setOf(
        TransactionStatus.SUCCEEDED, TransactionStatus.FAILED,
        TransactionStatus.TIMED_OUT, TransactionStatus.UNKNOWN,
        TransactionStatus.CANCELLED,
      )) &&
        !(transaction.status in setOf(
        TransactionStatus.UNKNOWN, TransactionStatus.TIMED_OUT,
      ) && transaction.id in uncertainIds && transaction.id !in acknowledgedIds) &&
        (transaction.finishedAt ?: transaction.createdAt) < cutoff
    }
    val removed = mutableSetOf<String>()
    for (transaction in expired) {
      if (engine.deleteTerminal(transaction.id)) {
        prepared.remove(transaction.id)
        hiddenIds -= transaction.id
        acknowledgedIds -= transaction.id
        uncertainIds -= transaction.id
        removed += transaction.id
      }
    }
    // The journal is written only when something was removed.
    if (removed.isNotEmpty()) persist()
    lastRetentionRemovedIds = removed
    return removed
  }

  /** Ids of queued, executing and unacknowledged uncertain rows, which retention keeps. */
  @Synchronized fun retentionProtectedTransactionIds(): Set<String> = engine.snapshot()
    .filter { transaction ->
      transaction.status in setOf(
        TransactionStatus.QUEUED,
        TransactionStatus.EXECUTING,
      ) || (
        transaction.status in setOf(
          TransactionStatus.UNKNOWN,
          TransactionStatus.TIMED_OUT,
        ) && transaction.id in uncertainIds && transaction.id !in acknowledgedIds
        )
    }
    .mapTo(mutableSetOf()) { it.id }

  @Synchronized fun isUnresolved(id: String): Boolean {
    return id in uncertainIds && id !in acknowledgedIds
  }

  @Synchronized fun transactions(): List<Transaction> = engine.snapshot()
  @Synchronized
  fun visibleTransactions(): List<Transaction> =
    engine.snapshot().filterNot { it.id in hiddenIds }
  @Synchronized
  internal fun recordPendingReason(
    id: String, reason: String, subscriptionWait: Boolean = false,
  ) {
    if (engine.recordPendingReason(id, reason, subscriptionWait)) persist()
  }
  @Synchronized
  fun snapshot(id: String): PreparedOfferExecution? =
    prepared[id]?.let { it.copy(steps = it.steps.map { step -> step.copy() }) }

  /** Hides a succeeded, failed or cancelled transaction from the visible list. */
  @Synchronized fun hideTerminal(id: String): Boolean {
    val transaction = engine.get(id) ?: return false
    if (transaction.status !in setOf(
        TransactionStatus.SUCCEEDED,
        TransactionStatus.FAILED,
        TransactionStatus.CANCELLED,
      )
    ) return false
    hiddenIds += id
    persist()
    notifyChanged(); return true
  }

  /** Deletes a transaction that is neither queued nor executing. */
  @Synchronized fun deleteTerminal(id: String): Boolean {
    val transaction = engine.get(id) ?: return false
    if (transaction.status in setOf(TransactionStatus.QUEUED, TransactionStatus.EXECUTING)) {
      return false
    }
    if (!engine.deleteTerminal(id)) return false
    prepared.remove(id); hiddenIds -= id; acknowledgedIds -= id; uncertainIds -= id
    persist()
    return true
  }

  @Synchronized
  fun retryFailedPayment(id: String): Submission {
    val original = engine.get(id)
    // A missing transaction has a null status, which is not in the set, so it is rejected here.
    if (original?.status !in setOf(TransactionStatus.FAILED, TransactionStatus.CANCELLED)) {
      return Submission.Rejected(listOf("This transaction is no longer eligible for retry"))
    }
    return retryTerminal(id)
  }

  /** Why an operator retry of [id] is not possible, or null if it is. */
  @Synchronized
  fun retryBlockReason(id: String): String? =
    retryBlockReason(id, operatorRetry = true)

  private fun retryBlockReason(id: String, operatorRetry: Boolean): String? {
    if (id.startsWith("reward-")) return "Start a new redemption from Points Award."
    val original = engine.get(id) ?: return "Original transaction not found."
    if (original.status == TransactionStatus.EXECUTING) return "This transaction is already executing."
    // QUEUED passes this check so that an immediate retry can move an already queued row to the
    // front.
    if (original.status != TransactionStatus.QUEUED &&
      original.status !in setOf(
        TransactionStatus.SUCCEEDED, TransactionStatus.FAILED, TransactionStatus.CANCELLED,
        TransactionStatus.UNKNOWN, TransactionStatus.TIMED_OUT,
      )
    ) return "Wait for the transaction to finish before retrying."
    // Only non-operator retries are blocked by an unreconciled uncertain outcome.
    if (!operatorRetry && original.status in setOf(TransactionStatus.UNKNOWN, TransactionStatus.TIMED_OUT) &&
      id in uncertainIds
    ) return "Reconcile the uncertain outcome before retrying."
    if (prepared[id] == null) return "Original execution snapshot missing."
    return null
  }

  private fun immediateBlockReason(operatorDial: Boolean = false): String? {
    // Operator dials ignore unresolved uncertain outcomes and the queued backlog. An active
    // session or execution blocks every dial.
    if (!operatorDial && uncertainIds.isNotEmpty()) return "Resolve the unconfirmed execution before dialing."
    if (AirtimeBalanceRefresh.inProgress) return "Airtime balance refresh in progress."
    if (InteractiveUssdSession.activeId() != null || UssdSignatureLearning.activeOfferId() != null) {
      return "A carrier session is already active."
    }
    if (engine.snapshot().any { it.status == TransactionStatus.EXECUTING }) {
      return "Another execution is running."
    }
    // Only non-operator dials wait behind an existing queued backlog.
    if (!operatorDial && engine.pending() != null) {
      return "An earlier transaction is still queued. Review Transactions before dialing."
    }
    return null
  }

  /**
   * Re-queues the transaction with its recipient replaced by the number in [input],
   * rewriting that recipient in the dial code and step text.
   */
  @Synchronized
  internal fun retryToAlternativeNumber(
    id: String,
    input: String,
  ): Submission {
    retryBlockReason(id, operatorRetry = true)?.let { return Submission.Rejected(listOf(it)) }
    immediateBlockReason(operatorDial = true)?.let { return Submission.Rejected(listOf(it)) }
    // Cannot throw here, because retryBlockReason already rejects ids with no snapshot.
    val snapshot = checkNotNull(prepared[id])
    val normalized = input.trim().replace(" ", "")
    // Accepts "0712345678", "254712345678" or "+254712345678", where the digit after the prefix is
    // 7 or 1.
    if (!Regex("(?:0|\\+?254)[17][0-9]{8}").matches(normalized)) {
      return Submission.Rejected(listOf("Enter a valid Kenyan mobile number."))
    }
    // Example: "+254712345678" becomes "0712345678".
    val replacement = "0${normalized.takeLast(9)}"
    if (replacement == snapshot.recipient) {
      return Submission.Rejected(listOf("Enter a different number."))
    }
    val oldTail = snapshot.recipient.takeLast(9)
    // Match only a standalone local or international spelling of the old number,
    // keeping its prefix and replacing the last nine digits.
    val variants = Regex("(?<![0-9+])(?:0|\\+?254)" + oldTail + "(?![0-9])")
    fun retarget(text: String): String = variants.replace(text) {
      it.value.dropLast(9) + replacement.takeLast(9)
    }
    val newCode = retarget(snapshot.initialCode)
    val newSteps = snapshot.steps.map { step ->
      step.copy(
        expectedPrompt = retarget(step.expectedPrompt),
        reply = retarget(step.reply),
      )
    }
    // Reject when neither the dial code nor any reply contained the old number.
    if (newCode == snapshot.initialCode &&
      newSteps.map { it.reply } == snapshot.steps.map { it.reply }
    ) {
      return Submission.Rejected(listOf("The saved offer has no identifiable recipient in its dial code or replies."))
    }
    val retry = engine.requeueForRetry(id, null, replacement)
      ?: return Submission.Rejected(listOf("The transaction is unavailable."))
    prepared[id] = snapshot.copy(
      recipient = replacement,
      initialCode = newCode,
      steps = newSteps,
    )
    engine.prioritizeQueued(id)
    // A re-queued row starts with a clean outcome, so its earlier uncertain or acknowledged state
    // is dropped.
    uncertainIds -= id; acknowledgedIds -= id
    persist()
    return Submission.Accepted(retry)
  }

  /** Re-queues the transaction with a freshly prepared snapshot of [offer]. */
  @Synchronized
  fun chooseAlternativeOffer(id: String, offer: OfferDefinition): Submission {
    val existing = engine.get(id) ?: return Submission.Rejected(listOf("Transaction not found."))
    if (id.startsWith("reward-") || existing.status == TransactionStatus.EXECUTING) {
      return Submission.Rejected(listOf("Active or reward transactions cannot change offers yet."))
    }
    if (!offer.active || !OfferExecutionSettings.canStart(offer.id)) {
      return Submission.Rejected(listOf("Offer is inactive or outside active hours."))
    }
    val route = OfferExecutionSettings.route(offer)
    val result = OfferExecutionPreparer.prepare(
      route, existing.recipient, existing.simSlot, requireExactSignature = route !== offer)
    if (result is PreparationResult.Rejected) return Submission.Rejected(result.errors)
    val snapshot = (result as PreparationResult.Ready).snapshot
    val retry = engine.requeueForRetry(id, null, replacement = snapshot)
      ?: return Submission.Rejected(listOf("Transaction unavailable."))
    prepared[id] = snapshot
    engine.prioritizeQueued(id)
    uncertainIds -= id; acknowledgedIds -= id
    persist()
    notifyChanged(); return Submission.Accepted(retry)
  }

  /** Re-queues the transaction's saved execution snapshot. */
  @Synchronized
  fun retryTerminal(
    id: String,
    portalRequestId: String? = null,
    immediate: Boolean = false,
  ): Submission {
    retryBlockReason(id, immediate)?.let { return Submission.Rejected(listOf(it)) }
    val existing = engine.get(id)
    // An already queued row can only be retried immediately, which just moves it to the front.
    if (existing?.status == TransactionStatus.QUEUED && !immediate) {
      return Submission.Rejected(listOf("The existing request is already queued."))
    }
    val retry = engine.requeueForRetry(id, portalRequestId)
      ?: return Submission.Rejected(listOf("This retry request was already applied or is unavailable."))
    if (immediate) engine.prioritizeQueued(id)
    uncertainIds -= id; acknowledgedIds -= id
    persist()
    notifyChanged(); return Submission.Accepted(retry)
  }

  /**
   * User-requested history removal. Executing rows are only hidden; queued rows are
   * cancelled before being deleted.
   */
  @Synchronized
  fun deleteHistory(id: String): Boolean = deleteHistory(listOf(id)) > 0

  /** Removes each selected transaction independently and returns how many were removed. */
  @Synchronized fun deleteHistory(ids: Collection<String>): Int {
    // Duplicate ids are counted once, and the whole batch is written with a single persist.
    val removed = ids.distinct().count { deleteHistoryEntry(it) }
    if (removed > 0) persist()
    return removed
  }

  private fun deleteHistoryEntry(id: String): Boolean {
    val transaction = engine.get(id) ?: return false
    // An executing row is only hidden, and it is deleted when it completes. add() returns false if
    // the row was already hidden, so it is not counted twice.
    if (transaction.status == TransactionStatus.EXECUTING) return hiddenIds.add(id)
    if (transaction.status == TransactionStatus.QUEUED) {
      if (!engine.cancelQueued(id)) return false
      // The reward callback receives the cancelled row before it is deleted.
      if (id.startsWith("reward-")) engine.get(id)?.let { onRewardSettled?.invoke(it) }
    }
    if (!engine.deleteTerminal(id)) return false
    prepared.remove(id); hiddenIds -= id; acknowledgedIds -= id; uncertainIds -= id
    return true
  }

  @Synchronized
  fun cancelQueued(id: String): Boolean {
    if (!engine.cancelQueued(id)) return false
    persist()
    if (id.startsWith("reward-")) engine.get(id)?.let { onRewardSettled?.invoke(it) }
    notifyChanged(); return true
  }

  /** Fired when an awarded purchase succeeds with a confirmed result. */
  @Volatile internal var onConfirmedPurchase: ((Transaction) -> Unit)? = null

  /** Fired with the offer name and result message when a transaction succeeds, fails or is manually completed. */
  @Volatile internal var onCustomerSms: ((Transaction, String, String?) -> Unit)? = null

  /** Fired when a reward transaction completes or is cancelled. */
  @Volatile internal var onRewardSettled: ((Transaction) -> Unit)? = null

  private fun isPaymentExecution(id: String): Boolean =
    id.startsWith("auto-mpesa-") || id.startsWith("mpesa-")

  /**
   * processingId is set when a payment is claimed and cleared when it is deferred or returned. On
   * completion the whole notice is replaced by the result, which also clears processingId.
   */
  private val paymentNotice = MutableStateFlow(PaymentExecutionNotice())

  val paymentExecutionNotice: StateFlow<PaymentExecutionNotice> = paymentNotice.asStateFlow()

  data class PaymentExecutionNotice(
    val processingId: String? = null,
    val result: PaymentExecutionResult? = null,
  )

  /** A claimed execution paired with the queued row it was claimed from. */
  internal data class CarrierClaim(
    val queued: Transaction,
    val executing: Transaction,
    val snapshot: PreparedOfferExecution,
  )

  data class PaymentExecutionResult(
    val id: String,
    val status: TransactionStatus,
    /** Process-local [android.os.SystemClock.elapsedRealtime] at completion. */
    val completedAt: Long,
  )

  sealed class Submission {
    data class Accepted(val transaction: Transaction) : Submission()
    data class Rejected(val reasons: List<String>) : Submission()
  }
}
