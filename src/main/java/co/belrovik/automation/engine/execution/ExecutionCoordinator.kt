package co.belrovik.automation.engine.execution

import android.content.Context
import co.belrovik.automation.engine.offers.OfferExecutionSettings
import co.belrovik.automation.engine.portal.SubscriptionAirtimeAccess
import co.belrovik.automation.engine.ussd.AirtimeBalanceRefresh
import co.belrovik.automation.engine.ussd.AndroidUssdTransport
import co.belrovik.automation.engine.ussd.InteractiveUssdSession

/**
 * Orchestration state machine. It performs no side effects during
 * construction. Interactive mode arms [InteractiveUssdSession] only after
 * preflight succeeds; single-shot mode dispatches only the exact prepared
 * initial code.
 */
class ExecutionCoordinator(
    private val queue: PreparedExecutionQueue,
) {
    private var activeId: String? = null
    private var runner: UssdSequenceRunner? = null
    // Claim taken for the carrier but not yet authorized to dial. If the
    // subscription lapses before dialing, this claim is handed back to the
    // queue instead of failing the transaction.
    private var undialedClaim: PreparedExecutionQueue.CarrierClaim? = null

    sealed class Outcome {
        data class Ready(val transactionId: String, val initialCode: String, val stepCount: Int) : Outcome()
        data class Waiting(val reason: String, val subscriptionRequired: Boolean = false) : Outcome()
        data class Rejected(val reason: String) : Outcome()
        data class ReplyPrepared(val transactionId: String, val reply: String, val nextStep: Int) : Outcome()
        data class Finished(val transactionId: String, val status: TransactionStatus) : Outcome()
    }

    @Synchronized
    fun beginDryRun(): Outcome {
        if (activeId != null) return Outcome.Rejected("Coordinator already has an active transaction")
        // The dry run claims the next transaction directly, without preflight, a transport or the
        // Accessibility session.
        val prepared = queue.claimNext() ?: return Outcome.Waiting("No eligible queued transaction")
        val transaction = prepared.first
        val execution = prepared.second
        activeId = transaction.id
        runner = UssdSequenceRunner(execution)
        return Outcome.Ready(transaction.id, execution.initialCode, execution.steps.size)
    }

    @Synchronized
    fun beginInteractive(transport: AndroidUssdTransport, expectedId: String? = null): Outcome {
        val preflight = preflightNext(transport)
        if (preflight !is Outcome.Ready) return preflight
        // The id check comes after preflight, so nothing has been claimed yet when the order
        // changes.
        if (expectedId != null && preflight.transactionId != expectedId) {
            return Outcome.Rejected("Transaction order changed; nothing dialed")
        }
        if (activeId != null) return Outcome.Rejected("Coordinator already has an active transaction")
        if (InteractiveUssdSession.activeId() != null) return Outcome.Rejected("Accessibility session already active")

        // Entitlement gate before the queue claim, as in dispatchSingleShot.
        val subscriptionBlock = checkCarrierEntitlement(transport.applicationContext, preflight.transactionId)
        if (subscriptionBlock != null) return subscriptionBlock

        val preparedClaim = queue.claimForCarrier(preflight.transactionId)
            ?: return Outcome.Waiting("No eligible queued transaction")
        val queued = preparedClaim.executing
        val execution = preparedClaim.snapshot

        // Arm before returning so the Accessibility service is already
        // watching when the caller dials the prepared initial code.
        if (!InteractiveUssdSession.arm(
                queued.id,
                execution,
                dialRetryCount = queued.deferredDialRetryCount,
            )
        ) {
            // activeId is not set yet, so failing the claimed row is the only cleanup needed.
            queue.complete(queued.id, TransactionStatus.FAILED,
                "Could not arm interactive session; no dialing attempted. Safe to retry.")
            return Outcome.Rejected("Could not arm accessibility session; no dialing attempted")
        }
        activeId = queued.id
        undialedClaim = preparedClaim
        // With no runner, inspectScreen and confirmTerminal return "Missing sequence runner" for
        // interactive transactions.
        runner = null  // interactive owns navigation until dismissed.
        return Outcome.Ready(queued.id, execution.initialCode, execution.steps.size)
    }

    /**
     * Opt-in compatibility path. It accepts no dynamic code and can dial only
     * the prepared initial code while at most one coordinator transaction is
     * active.
     */
    @Synchronized
    fun dispatchSingleShot(
        transport: AndroidUssdTransport,
        userConfirmed: Boolean,
        expectedId: String? = null,
        onResult: (Outcome) -> Unit,
    ): Outcome {
        if (!userConfirmed) return Outcome.Rejected("User confirmation required")
        // Refuse the single-shot path entirely on a non-durable journal.
        if (!queue.isDurable) return Outcome.Rejected(
            "Durable journal required before dialing")
        val preflight = preflightNext(transport)
        if (preflight !is Outcome.Ready) return preflight
        if (expectedId != null && preflight.transactionId != expectedId) {
            return Outcome.Rejected("Transaction order changed; nothing dialed")
        }
        val snapshot = queue.snapshot(preflight.transactionId)
            ?: return Outcome.Rejected("Prepared snapshot missing")
        // Any menu steps mean the offer needs reply navigation, which this path cannot do.
        if (snapshot.steps.isNotEmpty()) {
            return Outcome.Rejected("Interactive offer: single-shot API cannot navigate menus")
        }
        val sim = transport.resolveSimSlot(snapshot.simSlot)
        if (sim !is AndroidUssdTransport.Result.Ready) return Outcome.Rejected("SIM unavailable")

        // Subscription gate before the atomic queue claim, not after, so a
        // rejection leaves the transaction queued.
        val subscriptionBlock = checkCarrierEntitlement(transport.applicationContext, preflight.transactionId)
        if (subscriptionBlock != null) return subscriptionBlock
        val prepared = queue.claimForCarrier(preflight.transactionId)
            ?: return Outcome.Rejected("Queue claim unavailable")
        // The snapshot read before the claim must equal the one the claim carries. If they differ,
        // the claimed attempt fails before any dial.
        if (snapshot != prepared.snapshot) {
            queue.complete(prepared.executing.id, TransactionStatus.FAILED,
                "Prepared execution changed; no dial attempted. Safe to retry.")
            return Outcome.Rejected("Queue changed before dispatch")
        }
        activeId = prepared.executing.id
        undialedClaim = prepared
        // Capture the claimed id and queue row so a late callback cannot
        // settle a different attempt.
        val activeTransactionId = prepared.executing.id
        val subscriptionIssue: String?
        try {
            val carrierGuard: () -> String? = {
                authorizeCarrierCall(transport.applicationContext, activeTransactionId)
            }
            subscriptionIssue = transport.sendSingleShot(
                snapshot.initialCode, sim.subscriptionId, carrierGuard,
            ) { result ->
                val terminal = synchronized(this@ExecutionCoordinator) {
                    // Timeout may already have settled this attempt. Its late
                    // carrier callback must not become evidence, nor may it
                    // clear a different active transaction's local state.
                    if (activeId != activeTransactionId ||
                        queue.transaction(activeTransactionId) !== prepared.executing
                    ) {
                        return@synchronized Outcome.Rejected("Transaction attempt already settled")
                    }
                    when (result) {
                    is AndroidUssdTransport.Result.Response -> {
                        val classification = CarrierResultClassifier.classify(result.text)
                        // The outer block already holds this monitor, and JVM monitors are
                        // reentrant, so this nested lock cannot deadlock. It re-checks the same
                        // attempt before settling it.
                        synchronized(this@ExecutionCoordinator) {
                            if (activeId != activeTransactionId) {
                                Outcome.Rejected("Transaction already settled")
                            } else {
                                finishInternal(activeTransactionId, classification.status, classification.evidence)
                            }
                        }
                    }
                    is AndroidUssdTransport.Result.Error -> markUncertain(activeTransactionId,
                        "USSD transport error; outcome unconfirmed: ${result.reason}")
                    is AndroidUssdTransport.Result.Ready ->
                        markUncertain(activeTransactionId, "Unexpected USSD callback; outcome unconfirmed")
                    }
                }
                // onResult runs after the lock is released, so the caller may call back into the
                // coordinator without holding its monitor.
                onResult(terminal)
            }
        } catch (exception: Exception) {
            // The dial may already have happened when the exception is thrown, so the result is
            // UNKNOWN rather than FAILED.
            return markUncertain(activeTransactionId,
                "Dispatch exception; outcome unconfirmed: ${exception.javaClass.simpleName}")
        }
        // A non-null issue goes through waitForSubscription. That returns the claim only if
        // authorizeCarrierCall has not consumed it.
        if (subscriptionIssue != null) {
            return waitForSubscription(activeTransactionId, subscriptionIssue)
        }
        // The step count is 0 because single-shot offers have no menu steps.
        return Outcome.Ready(activeTransactionId, snapshot.initialCode, 0)
    }

    /**
     * A missing transaction is not blocked here. The later claimForCarrier returns null for it
     * instead.
     */
    private fun checkCarrierEntitlement(context: Context, id: String): Outcome.Waiting? {
        val transaction = queue.transaction(id) ?: return null
        val reason = SubscriptionAirtimeAccess
            .executionIssue(context, id, transaction.retriedFrom)
            ?: return null
        // The reason is recorded as a subscription wait and the row is left queued, because this runs before
        // the claim.
        queue.recordPendingReason(id, reason, subscriptionWait = true)
        return Outcome.Waiting(reason, subscriptionRequired = true)
    }

    /**
     * Last entitlement check right before the carrier call. Returns a reason
     * to hold off, or null once the undialed claim has been consumed.
     */
    @Synchronized
    internal fun authorizeCarrierCall(context: Context, id: String): String? {
        // A claim passes this guard at most once. Authorizing it clears undialedClaim, so any
        // later call for the same id returns the "changed" reason.
        val claim = undialedClaim?.takeIf { it.executing.id == id &&
                queue.transaction(id) === it.executing } ?: return "The transaction changed before dialing."
        val reason = SubscriptionAirtimeAccess
            .authorizeExecution(context, id, claim.queued.retriedFrom)
        // Clearing the claim marks it as dialed. After this, waitForSubscription can no longer
        // hand it back to the queue, so a later lapse cannot requeue work that may have reached
        // the carrier.
        if (reason == null) undialedClaim = null
        return reason
    }

    /**
     * An active subscription is a hard prerequisite for any attempt, but its
     * loss is not a transaction failure. An undialed claim is handed back to
     * the queue and the attempt is released.
     */
    @Synchronized
    internal fun waitForSubscription(id: String, reason: String): Outcome.Waiting {
        InteractiveUssdSession.disarm(id)
        // The claim is returned only while it is still undialed and belongs to this id. Otherwise
        // the attempt is released without touching the queue.
        val claim = undialedClaim?.takeIf { it.executing.id == id }
        if (claim != null) {
            queue.returnUndialedClaim(claim, reason)
            undialedClaim = null
        }
        // activeId is cleared only when it belongs to this id, so another attempt's state is kept.
        if (activeId == id) activeId = null
        return Outcome.Waiting(reason, subscriptionRequired = true)
    }

    /** Atomically revalidates both the coordinator and Accessibility owner. */
    @Synchronized
    fun authorizeInteractiveReplies(transactionId: String): Boolean {
        // Both this coordinator and the Accessibility session must own the id. Either one
        // disagreeing blocks replies.
        return activeId == transactionId && InteractiveUssdSession.authorizeReplies(transactionId)
    }

    @Synchronized
    fun preflightNext(transport: AndroidUssdTransport): Outcome {
        // This is checked first and returns Waiting rather than Rejected, because the block clears
        // once the refresh ends.
        if (AirtimeBalanceRefresh.inProgress) {
            // A running balance query owns the USSD path.
            return Outcome.Waiting("Airtime balance refresh is running")
        }
        if (activeId != null) return Outcome.Rejected("Coordinator already active")
        if (InteractiveUssdSession.activeId() != null) {
            return Outcome.Rejected("Accessibility session already active")
        }
        val next = queue.pending()
            ?: return Outcome.Waiting("No queued transaction")
        // Scheduled ids and operator retries don't get the initial grace allowance.
        val explicitRetry = next.id.startsWith("scheduled-") || next.operatorRetry
        val availabilityIssue = OfferExecutionSettings.availabilityIssue(
            next.offerId,
            respectActiveHours = explicitRetry,
        )
        if (availabilityIssue != null) return Outcome.Waiting(availabilityIssue)
        val snapshot = queue.snapshot(next.id)
            ?: return Outcome.Rejected("Missing prepared snapshot")
        // The snapshot must match the queued row on offer, recipient and SIM slot before anything
        // is dialed.
        if (snapshot.offerId != next.offerId ||
            snapshot.recipient != next.recipient ||
            snapshot.simSlot != next.simSlot
        ) return Outcome.Rejected("Transaction and prepared snapshot mismatch")
        if (snapshot.initialCode.isBlank()) return Outcome.Rejected("USSD code is empty")
        val sim = transport.resolveSimSlot(snapshot.simSlot)
        // A transport Error passes on its own reason. Any other non-Ready result gets a generic
        // rejection.
        if (sim is AndroidUssdTransport.Result.Error) return Outcome.Rejected(sim.reason)
        if (sim !is AndroidUssdTransport.Result.Ready) return Outcome.Rejected("SIM not verified")
        return Outcome.Ready(next.id, snapshot.initialCode, snapshot.steps.size)
    }

    /**
     * Advance the deterministic state machine with a screen already observed
     * by the caller. This never dispatches anything itself; a prepared reply
     * is only returned to the caller.
     */
    @Synchronized
    fun inspectScreen(transactionId: String, screen: String): Outcome {
        if (activeId != transactionId) return Outcome.Rejected("Transaction is not active")
        val sequence = runner ?: return Outcome.Rejected("Missing sequence runner")
        return when (val decision = sequence.onScreen(screen)) {
            is UssdSequenceRunner.Decision.Reply ->
                Outcome.ReplyPrepared(transactionId, decision.text, decision.nextStep)
            is UssdSequenceRunner.Decision.Awaiting ->
                Outcome.Waiting(decision.reason)
            // A completed sequence does not settle here; the transaction
            // stays open until confirmTerminal is called with evidence.
            is UssdSequenceRunner.Decision.Completed ->
                Outcome.Waiting("Terminal result requires external verification")
            // A stopped sequence settles as an unconfirmed (UNKNOWN) outcome.
            is UssdSequenceRunner.Decision.Stopped ->
                finishInternal(transactionId, TransactionStatus.UNKNOWN, decision.reason)
        }
    }

    /**
     * Explicit confirmation after the caller separately observed a carrier
     * result. Success is only recorded when the runner confirms it, and
     * non-blank evidence is required either way.
     */
    @Synchronized
    fun confirmTerminal(transactionId: String, succeeded: Boolean, evidence: String): Outcome {
        if (activeId != transactionId) return Outcome.Rejected("Transaction is not active")
        if (evidence.isBlank()) return Outcome.Rejected("Terminal evidence is required")
        val sequence = runner ?: return Outcome.Rejected("Missing sequence runner")
        val confirmation = sequence.confirmTerminal(succeeded, evidence)
        // The runner's confirmTerminal has already run at this point. A failure is recorded even
        // without Completed; only success needs it.
        if (confirmation !is UssdSequenceRunner.Decision.Completed && succeeded) {
            return Outcome.Rejected("Runner did not confirm terminal success")
        }
        return finishInternal(
            transactionId,
            if (succeeded) TransactionStatus.SUCCEEDED else TransactionStatus.FAILED,
            evidence
        )
    }

    @Synchronized
    fun markUncertain(transactionId: String, reason: String): Outcome {
        if (activeId != transactionId) return Outcome.Rejected("Transaction is not active")
        // runner is null in interactive mode, so the abort is skipped there.
        runner?.abort(reason)
        return finishInternal(
            transactionId,
            TransactionStatus.UNKNOWN,
            reason.ifBlank { "Outcome unconfirmed" }
        )
    }

    @Synchronized
    fun cancelInteractive(transactionId: String): Outcome {
        if (activeId != transactionId) return Outcome.Rejected("Transaction is not active")
        InteractiveUssdSession.disarm(transactionId)
        runner?.abort("Cancelled by user")
        return finishInternal(
            transactionId,
            TransactionStatus.CANCELLED,
            "Cancelled by user; verify any carrier action already submitted"
        )
    }

    /** Cancels queued work or settles an executing attempt. */
    @Synchronized
    fun cancel(transactionId: String): Outcome {
        val transaction = queue.transaction(transactionId)
            ?: return Outcome.Rejected("Transaction not found")
        // Cancelling queued work never touches activeId, runner or undialedClaim.
        if (transaction.status == TransactionStatus.QUEUED) {
            return if (queue.cancelQueued(transactionId)) {
                Outcome.Finished(transactionId, TransactionStatus.CANCELLED)
            } else Outcome.Rejected("Queue cancellation failed")
        }
        if (transaction.status != TransactionStatus.EXECUTING) {
            return Outcome.Rejected("Transaction already terminal")
        }
        // The carrier may already have executed the submitted code before the
        // operator interrupted the flow.
        InteractiveUssdSession.cancel(transactionId)
        // An operator cancel of an executing attempt settles as FAILED, unlike cancelInteractive,
        // which records CANCELLED.
        val settled = queue.complete(
            transactionId,
            TransactionStatus.FAILED,
            "Cancelled by operator; carrier side effect may already have occurred"
        )
        // When the queue refuses, activeId, runner and claim stay as they were.
        if (!settled) return Outcome.Rejected("Could not settle cancelled execution")
        if (activeId == transactionId) {
            activeId = null
            runner = null
            undialedClaim = null
        }
        return Outcome.Finished(transactionId, TransactionStatus.FAILED)
    }

    /** Id of the transaction this coordinator is currently driving, if any. */
    @Synchronized
    fun activeTransactionId(): String? = activeId

    private fun finishInternal(
        id: String,
        status: TransactionStatus,
        reason: String,
    ): Outcome {
        // If the queue refuses, local state is left unchanged and the transaction stays active in
        // this coordinator.
        if (!queue.complete(id, status, reason)) {
            return Outcome.Rejected("Queue refused terminal transition")
        }
        InteractiveUssdSession.disarm(id)
        activeId = null
        runner = null
        undialedClaim = null
        // A failed attempt that was requeued with a fallback offer is not
        // final yet; its fallback result will settle the same transaction.
        val current = queue.transaction(id)
        // Only a FAILED result whose row is back in QUEUED with a recoveryNote counts as a
        // fallback retry. Every other case is final.
        if (status == TransactionStatus.FAILED &&
            current?.status == TransactionStatus.QUEUED &&
            current.recoveryNote != null
        ) {
            val fallbackName = queue.snapshot(id)?.offerName ?: current.offerId
            return Outcome.Waiting(
                "Original transaction is retrying with fallback $fallbackName. " +
                    "Its final result will update this same transaction.",
                subscriptionRequired = false)
        }
        return Outcome.Finished(id, status)
    }
}
