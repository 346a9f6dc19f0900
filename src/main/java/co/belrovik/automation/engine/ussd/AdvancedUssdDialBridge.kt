/*
 * Places SIM-specific USSD calls through Telecom for three callers: a queued transaction's
 * interactive session, a learning run over an offer's menus, and a reserved airtime balance
 * request. Every path first runs prepareDial, which checks the OS level, phone permissions, the
 * enabled and connected accessibility service, any competing session, and that exactly one
 * call-capable phone account maps to the slot's subscription. placeCall then dials the code on
 * that account. start also walks the coordinator through preflight, arming, reply authorization
 * and carrier-call authorization before dialing, then posts two main-thread watchdogs.
 * retryAfterDialog redials the same transaction while its session is still untouched and posts its
 * own watchdog.
 */
package co.belrovik.automation.engine.ussd

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityManager
import co.belrovik.automation.engine.execution.ExecutionCoordinator
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.PreparedOfferExecution
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.offers.OfferExecutionSettings

/** Starts one app-owned interactive USSD session. */
object AdvancedUssdDialBridge {

    /**
     * Started carries the transaction id from start and the offer id from startLearning;
     * subscriptionRequired is set only when the coordinator reports a subscription wait.
     */
    sealed class Result {
        data class Started(val id: String) : Result()
        data class Rejected(val reason: String, val subscriptionRequired: Boolean = false) : Result()
    }

    /** Authorize and place the prepared interactive call using only Telecom. */
    fun start(context: Context, transactionId: String, slot: Int): Result {
        val app = context.applicationContext
        val queue = ExecutionQueueRegistry.get(app)
        // A non-durable queue stops the call before any transaction state is read or changed.
        if (!queue.isDurable) {
            return Result.Rejected("Durable transaction journal unavailable")
        }
        val prepared = queue.snapshot(transactionId)
            ?: return Result.Rejected("Prepared offer missing")
        // The requested slot must equal the slot stored in the prepared snapshot, so a caller
        // cannot move the transaction to another SIM.
        if (prepared.simSlot != slot || prepared.initialCode.isBlank()) {
            return Result.Rejected("Invalid interactive sequence or SIM")
        }
        // The code needs 2 to 100 characters from *, #, digits and +, then a final #. For example,
        // *544# passes, 544 fails with no trailing #, and a lone # is too short.
        if (!prepared.initialCode.matches(Regex("^[*#0-9+]{2,100}#$"))) {
            return Result.Rejected("Invalid prepared USSD code")
        }
        // Device readiness is checked before the coordinator is touched, so this rejection leaves
        // the transaction as it was.
        val dial = when (val readiness = prepareDial(app, slot)) {
            is Dial.Unavailable -> return Result.Rejected(readiness.reason)
            is Dial.Ready -> readiness
        }
        val transport = AndroidUssdTransport(app)
        val coordinator = ExecutionCoordinator(queue)
        // Preflight must name this same transaction as the next one. If another transaction is
        // ahead, nothing is armed or dialed.
        val preflight = coordinator.preflightNext(transport)
        if (preflight !is ExecutionCoordinator.Outcome.Ready ||
            preflight.transactionId != transactionId
        ) {
            return Result.Rejected("Transaction order changed; nothing dialed")
        }
        // A Waiting outcome that needs a subscription is passed on with the flag set. Any other
        // outcome that is not Ready is rejected, and its text goes into the reason.
        val armed = coordinator.beginInteractive(transport, transactionId)
        if (armed is ExecutionCoordinator.Outcome.Waiting && armed.subscriptionRequired) {
            return Result.Rejected(armed.reason, subscriptionRequired = true)
        }
        if (armed !is ExecutionCoordinator.Outcome.Ready) {
            return Result.Rejected("Cannot arm interactive session: $armed")
        }
        // If replies cannot be authorized, the transaction is marked uncertain. Its note records
        // that no call was started.
        if (!coordinator.authorizeInteractiveReplies(transactionId)) {
            coordinator.markUncertain(
                transactionId,
                "Could not authorize interactive session; no call initiated",
            )
            return Result.Rejected("Could not authorize accessibility replies")
        }
        // The try covers both carrier authorization and placeCall. An exception here leaves it
        // unclear whether the call went out, so the transaction is marked uncertain instead of
        // failed.
        try {
            // A non-null reservation is a reason string. The transaction is parked to wait for a
            // subscription and nothing is dialed.
            val reservation = coordinator.authorizeCarrierCall(app, transactionId)
            if (reservation != null) {
                coordinator.waitForSubscription(transactionId, reservation)
                return Result.Rejected(reservation, subscriptionRequired = true)
            }
            placeCall(dial, prepared.initialCode)
        } catch (error: Exception) {
            coordinator.markUncertain(
                transactionId,
                "Dial initiation exception; outcome unconfirmed: ${error.javaClass.simpleName}",
            )
            return Result.Rejected("Dial initiation failed; outcome unverified")
        }

        // Allow the first menu longer when the device was locked at dial time.
        val lockedAtDial = app.getSystemService(KeyguardManager::class.java)
            ?.isKeyguardLocked == true
        // This is the first-menu watchdog delay: 30 s when the keyguard was locked at dial time,
        // 10 s otherwise.
        val firstMenuTimeoutMs = if (lockedAtDial) 30_000L else 10_000L
        // These dial-time identities let both watchdogs detect, by reference, that a later attempt
        // or session has taken over.
        val startedAttempt = queue.transaction(transactionId)
        val startedSession = InteractiveUssdSession.current
        // If no session existed at dial time, this stays null, and the first-menu watchdog then
        // does nothing.
        val startedRetryCount = startedSession?.automaticDialRetryCount
        Handler(Looper.getMainLooper()).postDelayed({
            if (queue.transaction(transactionId) !== startedAttempt) return@postDelayed
            val current = InteractiveUssdSession.current
            // The watchdog gives up if the carrier already answered, a retry is pending, a result
            // is set, the session was replaced, or a retry changed the count. In the retry case
            // the retry's own watchdog owns the timeout.
            if (current?.id != transactionId || current.carrierSeen ||
                current.retryPending || current.terminalStatus != null ||
                current !== startedSession ||
                startedRetryCount == null ||
                current.automaticDialRetryCount != startedRetryCount
            ) {
                return@postDelayed
            }
            // A locked device or an offer with no steps ends as UNKNOWN. With steps expected and
            // no menu, the result is FAILED.
            if (lockedAtDial) {
                InteractiveUssdSession.reportTerminal(
                    transactionId,
                    TransactionStatus.UNKNOWN,
                    "Carrier menu was not accessible while locked after 30 seconds. Outcome unconfirmed.",
                )
            } else if (prepared.steps.isEmpty()) {
                InteractiveUssdSession.reportTerminal(
                    transactionId,
                    TransactionStatus.UNKNOWN,
                    "No active carrier menu appeared after dialing.",
                )
            } else {
                InteractiveUssdSession.reportTerminal(
                    transactionId,
                    TransactionStatus.FAILED,
                    "No active carrier menu appeared after dialing.",
                )
            }
        }, firstMenuTimeoutMs)

        // Settle the transaction if no final result arrives before the deadline.
        // An already-known terminal carrier result is settled instead of overwritten.
        Handler(Looper.getMainLooper()).postDelayed({
            // The deadline acts only while the attempt captured at dial time is still EXECUTING
            // and is still the queue's current record.
            if (startedAttempt?.status != TransactionStatus.EXECUTING) return@postDelayed
            if (queue.transaction(transactionId) !== startedAttempt) return@postDelayed
            val current = InteractiveUssdSession.current
            // A carrier result already recorded on the session is pushed through settlement again
            // rather than replaced by the deadline status.
            if (current?.id == transactionId && current.terminalStatus != null) {
                InteractiveUssdSession.retryTerminalSettlement(transactionId)
                return@postDelayed
            }
            // FAILED applies only when some steps were never submitted and none is in flight. For
            // example, 1 of 3 steps submitted gives FAILED, while 3 of 3 submitted, or one in
            // flight, gives UNKNOWN.
            val afterPartialSubmission = current?.id == transactionId &&
                prepared.steps.isNotEmpty() &&
                !current.submissionInProgress &&
                current.submissionCount < prepared.steps.size
            val deadlineStatus = if (afterPartialSubmission) {
                TransactionStatus.FAILED
            } else {
                TransactionStatus.UNKNOWN
            }
            // The session is disarmed before the queue entry is completed.
            InteractiveUssdSession.disarm(transactionId)
            queue.complete(
                transactionId,
                deadlineStatus,
                "Interactive USSD deadline reached before a final result.",
            )
        }, 120_000L)

        // Started means the call was handed to Telecom, not that the carrier answered.
        return Result.Started(transactionId)
    }

    /** Redials once after a retryable carrier dialog. */
    fun retryAfterDialog(context: Context, transactionId: String): Boolean {
        // Returns true only when a redial was actually placed. Every early false leaves the
        // session and transaction unchanged.
        val app = context.applicationContext
        val queue = ExecutionQueueRegistry.get(app)
        // This quick check runs outside the lock, and every condition is checked again under the
        // lock.
        val session = InteractiveUssdSession.current ?: return false
        if (session.id != transactionId) return false
        synchronized(InteractiveUssdSession) {
            // The retry count must lie in 1..maxAutomaticDialRetries and must not exceed the
            // offer's configured retry count. For example, with a maximum of 2, a setting of 1 and
            // a count of 2, the redial is refused. No carrier contact or submission may have
            // happened yet.
            if (InteractiveUssdSession.current !== session || !session.retryPending ||
                session.automaticDialRetryCount !in
                1..session.maxAutomaticDialRetries ||
                session.automaticDialRetryCount >
                OfferExecutionSettings.dialRetryCount(session.offerId) ||
                session.carrierSeen ||
                session.submissionCount != 0 ||
                session.submissionInProgress ||
                session.terminalStatus != null
            ) {
                return false
            }
        }
        // The queue must still show the transaction as EXECUTING.
        val attempt = queue.transaction(transactionId)
        if (attempt?.status != TransactionStatus.EXECUTING) return false
        val prepared = queue.snapshot(transactionId) ?: return false
        if (prepared.initialCode.isBlank() ||
            !prepared.initialCode.matches(Regex("^[*#0-9+]{2,100}#$"))
        ) {
            return false
        }
        // The active session belongs to this transaction, so it must not block the redial.
        val dial = prepareDial(app, prepared.simSlot, transactionId)
            as? Dial.Ready ?: return false
        // If placeCall throws, false is returned and retryPending stays set.
        try {
            placeCall(dial, prepared.initialCode)
        } catch (_: Exception) {
            return false
        }
        // retryPending is cleared only after the call was placed. If the session was replaced
        // meanwhile, false is returned even though placeCall already ran.
        synchronized(InteractiveUssdSession) {
            if (InteractiveUssdSession.current !== session) return false
            session.retryPending = false
        }
        // This retry number lets the watchdog ignore a later retry of the same session.
        val retryNumber = session.automaticDialRetryCount
        val locked = app.getSystemService(KeyguardManager::class.java)
            ?.isKeyguardLocked == true
        // Unlike start's watchdog, this one always reports FAILED, after 30 s when locked or 10 s
        // otherwise.
        Handler(Looper.getMainLooper()).postDelayed({
            if (InteractiveUssdSession.current !== session ||
                session.automaticDialRetryCount != retryNumber ||
                session.retryPending || session.terminalStatus != null ||
                session.carrierSeen || session.submissionCount != 0
            ) {
                return@postDelayed
            }
            InteractiveUssdSession.reportTerminal(
                transactionId,
                TransactionStatus.FAILED,
                "No carrier menu appeared after automatic dial retry $retryNumber.",
            )
        }, if (locked) 30_000L else 10_000L)
        return true
    }

    /** Dials an offer's code so its interactive menus can be learned. */
    fun startLearning(
        context: Context,
        snapshot: PreparedOfferExecution,
    ): Result {
        // Learning runs outside the transaction queue and needs only the snapshot's code, slot and
        // steps.
        val offerId = snapshot.offerId
        val code = snapshot.initialCode
        val slot = snapshot.simSlot
        if (snapshot.steps.isEmpty()) {
            return Result.Rejected("This offer has no interactive steps to learn.")
        }
        if (!code.matches(Regex("^[*#0-9+]{2,100}#$"))) {
            return Result.Rejected("Invalid USSD code")
        }
        val app = context.applicationContext
        val dial = when (val readiness = prepareDial(app, slot)) {
            is Dial.Unavailable -> return Result.Rejected(readiness.reason)
            is Dial.Ready -> readiness
        }
        // Learning is claimed only after readiness passes. A false result means another run
        // already holds it.
        if (!UssdSignatureLearning.start(snapshot)) {
            return Result.Rejected("Another USSD session is active")
        }
        return try {
            placeCall(dial, code)
            Result.Started(offerId)
        } catch (error: Exception) {
            // On a failed dial the learning claim is released, so later dials are not blocked as
            // another active session.
            UssdSignatureLearning.stop(offerId)
            Result.Rejected("Could not open the carrier session: ${error.javaClass.simpleName}")
        }
    }

    /**
     * Checks run in a fixed order, and the first failure is returned as the reason.
     */
    private fun prepareDial(
        context: Context,
        simSlot: Int,
        allowActiveTransactionId: String? = null,
        airtimeReserved: Boolean = false,
    ): Dial {
        // A running airtime refresh blocks every dial except the one it reserved.
        if (AirtimeBalanceRefresh.inProgress && !airtimeReserved) {
            return Dial.Unavailable("Airtime balance refresh is running")
        }
        // SIM-specific dialing is only supported from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return Dial.Unavailable("SIM-specific interactive USSD requires Android 11 or newer")
        }
        // Both CALL_PHONE and READ_PHONE_STATE must be granted.
        val granted = context.checkSelfPermission(Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            return Dial.Unavailable("Grant Phone permissions to Bingwa Homas in Android Settings")
        }
        val accessibility = context.getSystemService(AccessibilityManager::class.java)
        val expected = ComponentName(context, InteractiveUssdAccessibilityService::class.java)
        // The service must be listed as enabled by component name, and its serviceContext must
        // also be set.
        val accessibilityEnabled = accessibility
            ?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            ?.any { service ->
                val info = service.resolveInfo?.serviceInfo
                info != null && ComponentName(info.packageName, info.name) == expected
            } == true
        if (!accessibilityEnabled || InteractiveUssdSession.serviceContext == null) {
            return Dial.Unavailable("Enable and connect Bingwa Homas USSD Accessibility")
        }
        // An active session blocks dialing unless it is the transaction named in
        // allowActiveTransactionId.
        val activeId = InteractiveUssdSession.activeId()
        if (activeId != null && activeId != allowActiveTransactionId) {
            return Dial.Unavailable("Another USSD session is active")
        }
        // A learning run blocks every dial, and no id is exempt.
        if (UssdSignatureLearning.activeOfferId() != null) {
            return Dial.Unavailable("Another USSD session is active")
        }
        val sim = AndroidUssdTransport(context).resolveSimSlot(simSlot)
        if (sim !is AndroidUssdTransport.Result.Ready) {
            return Dial.Unavailable("Selected SIM unavailable")
        }
        val telecom = context.getSystemService(TelecomManager::class.java)
            ?: return Dial.Unavailable("Telecom unavailable")
        val telephony = context.getSystemService(TelephonyManager::class.java)
            ?: return Dial.Unavailable("Telephony unavailable")
        // Call-capable accounts are kept only when their TelephonyManager subscription id equals
        // the slot's. Any RuntimeException during this lookup counts as unverifiable.
        val accounts = try {
            @Suppress("DEPRECATION")
            telecom.callCapablePhoneAccounts.filter { account ->
                @Suppress("DEPRECATION")
                telephony.createForPhoneAccountHandle(account)?.subscriptionId ==
                    sim.subscriptionId
            }
        } catch (_: RuntimeException) {
            return Dial.Unavailable("Could not verify the selected SIM's phone account")
        }
        // Zero matches or two or more matches are both refused, so the call never goes out on a
        // guessed account.
        val account = accounts.singleOrNull()
            ?: return Dial.Unavailable("Selected SIM could not be uniquely matched")
        return Dial.Ready(telecom, account)
    }

    /** Dials the reserved airtime balance request on its SIM; returns the failure reason or null. */
    internal fun dialReservedAirtime(
        context: Context,
        simSlot: Int,
        code: String,
    ): String? {
        // Returns null on success and otherwise a readable reason.
        if (!AirtimeBalanceRefresh.inProgress) return "The airtime session ended."
        // airtimeReserved lifts only the refresh check; all other readiness checks still apply.
        return when (val dial = prepareDial(context, simSlot, airtimeReserved = true)) {
            is Dial.Unavailable -> dial.reason
            is Dial.Ready -> try {
                placeCall(dial, code)
                null
            } catch (_: RuntimeException) {
                "Could not open the carrier airtime request."
            }
        }
    }

    /**
     * The chosen PhoneAccountHandle is passed as a Telecom extra so the call uses that SIM.
     */
    private fun placeCall(dial: Dial.Ready, code: String) {
        val extras = Bundle().apply {
            putParcelable(
                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                dial.account,
            )
        }
        // Uri.encode turns # into %23 and leaves * as it is, so *544# becomes tel:*544%23 and the
        // # is not read as a URI fragment.
        dial.telecom.placeCall(Uri.parse("tel:${Uri.encode(code)}"), extras)
    }

    /**
     * Ready holds the Telecom service and the single matched account; Unavailable holds the reason
     * shown to callers.
     */
    private sealed interface Dial {
        data class Ready(
            val telecom: TelecomManager,
            val account: PhoneAccountHandle,
        ) : Dial
        data class Unavailable(val reason: String) : Dial
    }
}
