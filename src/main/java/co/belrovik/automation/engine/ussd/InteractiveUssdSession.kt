/*
 * Keeps at most one interactive USSD session at a time in a process-wide singleton whose public
 * methods are synchronized on the object. arm builds the session from a prepared offer snapshot,
 * and the other calls act only when the given id matches the current session. reportTerminal
 * records a terminal status and evidence, then tries to settle them into the execution queue
 * reached through serviceContext. If the queue rejects them while the transaction is still
 * EXECUTING, the session stays so retryTerminalSettlement can try again; otherwise it is dropped.
 */
package co.belrovik.automation.engine.ussd

import android.content.Context
import android.util.Log

import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.PreparedOfferExecution
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.execution.UssdSequenceRunner
import co.belrovik.automation.engine.offers.OfferExecutionSettings

object InteractiveUssdSession {
    data class Session(
        val id: String,
        val offerId: String,
        val maxAutomaticDialRetries: Int,
        val runner: UssdSequenceRunner,
        var deadline: Long,
        var automaticDialRetryCount: Int = 0,
        var retryPending: Boolean = false,
        var lastScreen: String = "",
        var lastSubmittedScreen: String = "",
        var recoveredMenuStep: Int = -1,
        var pendingReply: String? = null,
        var repliesAuthorized: Boolean = false,
        var submissionInProgress: Boolean = false,
        var submissionCount: Int = 0,
        var lastError: String? = null,
        var carrierSeen: Boolean = false,
        var terminalStatus: TransactionStatus? = null,
        var terminalEvidence: String? = null,
        // Number of times settlement of the terminal result was attempted.
        var settlementAttempts: Int = 0,
    )

    @Volatile internal var current: Session? = null
    @Volatile internal var serviceContext: Context? = null

    @Synchronized
    fun arm(
        id: String,
        snapshot: PreparedOfferExecution,
        timeoutMs: Long = 120_000L,
        dialRetryCount: Int = 0,
    ): Boolean {
        // Any existing session blocks a new one; for example 120000 ms is accepted and 4000 ms
        // returns false.
        if (
            id.isBlank() ||
            current != null ||
            timeoutMs !in 5_000L..180_000L
        ) {
            return false
        }
        // The retry limit comes from offer settings, while the count starts at the caller's value,
        // so a re-arm can carry over retries already used.
        current = Session(
            id = id,
            offerId = snapshot.offerId,
            maxAutomaticDialRetries = OfferExecutionSettings.dialRetryCount(snapshot.offerId),
            runner = UssdSequenceRunner(snapshot),
            deadline = System.currentTimeMillis() + timeoutMs,
            automaticDialRetryCount = dialRetryCount,
        )
        return true
    }

    @Synchronized
    fun authorizeReplies(id: String): Boolean {
        val session = current ?: return false
        // An expired session is refused here but not cleared.
        if (session.id != id || System.currentTimeMillis() >= session.deadline) return false
        session.repliesAuthorized = true
        return true
    }

    @Synchronized
    fun disarm(id: String) {
        if (current?.id == id) {
            current = null
        }
    }

    @Synchronized
    fun cancel(id: String): Boolean {
        val session = current ?: return false
        if (session.id != id) return false
        // The runner is aborted before clearing, unlike disarm, which only clears.
        session.runner.abort("Cancelled by operator")
        current = null
        return true
    }

    @Synchronized
    fun reportTerminal(id: String, status: TransactionStatus, evidence: String) {
        val session = current ?: return
        if (session.id != id) return
        session.terminalStatus = status
        session.terminalEvidence = evidence
        settleTerminal(session)
    }

    @Synchronized
    internal fun retryTerminalSettlement(id: String) {
        // Does nothing until reportTerminal has recorded a result.
        val session = current?.takeIf { it.id == id } ?: return
        if (
            session.terminalStatus == null ||
            session.terminalEvidence == null
        ) {
            return
        }
        settleTerminal(session)
    }

    private fun settleTerminal(session: Session) {
        // Without a context nothing is settled or counted, and the result stays on the session for
        // a later retry.
        val context = serviceContext ?: return
        val queue = ExecutionQueueRegistry.get(context)
        val status = session.terminalStatus ?: return
        val evidence = session.terminalEvidence ?: return
        session.settlementAttempts += 1
        if (queue.complete(session.id, status, evidence)) {
            // The identity check avoids clearing a newer session armed meanwhile.
            if (current === session) current = null
            Log.i(
                "BingwaEngine",
                "Terminal result persisted: status=$status attempts=${session.settlementAttempts}",
            )
        } else {
            val transaction = queue.transaction(session.id)
            val stillExecuting =
                transaction?.status == TransactionStatus.EXECUTING
            // A missing or non-executing transaction cannot be settled by retrying, so the session
            // is dropped; an EXECUTING one is kept for retryTerminalSettlement.
            if (!stillExecuting) {
                if (current === session) current = null
                Log.w(
                    "BingwaEngine",
                    "Terminal settlement rejected; queue state=${transaction?.status ?: "missing"}",
                )
            } else {
                Log.e(
                    "BingwaEngine",
                    "Terminal settlement rejected while transaction remains EXECUTING; attempt=${session.settlementAttempts}",
                )
            }
        }
    }

    // Drops the session once its queued transaction is no longer executing.
    @Synchronized
    fun activeId(): String? {
        val session = current ?: return null
        // Without a context the queue check is skipped and the id is returned unchanged.
        val queue = serviceContext?.let(ExecutionQueueRegistry::get)
        if (
            queue != null &&
            queue.transaction(session.id)?.status != TransactionStatus.EXECUTING
        ) {
            // Calling the synchronized disarm here is allowed because the object lock is
            // reentrant.
            disarm(session.id)
            return null
        }
        return session.id
    }
    @Synchronized fun lastError(id: String): String? = current?.takeIf { it.id == id }?.lastError
}
