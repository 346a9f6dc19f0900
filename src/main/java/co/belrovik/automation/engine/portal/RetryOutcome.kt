/*
 * Retries a finished transaction and tries to dispatch it at once, returning a success flag with a
 * message for the user. Blocked recipients are refused first. The queue is then asked for a retry,
 * and the coordinator is preflighted. Dispatch goes through the wake lock only when the next ready
 * transaction is the retry itself. When dispatch cannot start, a newly queued retry is cancelled
 * so it is not left waiting.
 */
package co.belrovik.automation.engine.portal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import co.belrovik.automation.engine.execution.ExecutionCoordinator
import co.belrovik.automation.engine.execution.PreparedExecutionQueue
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.execution.TransactionWakeLock
import co.belrovik.automation.engine.messages.PaymentProcessingSettings
import co.belrovik.automation.engine.offers.OfferMode
import co.belrovik.automation.engine.ussd.AndroidUssdTransport
import co.belrovik.automation.engine.ussd.InteractiveUssdSession

internal suspend fun retryOutcome(
    queue: PreparedExecutionQueue,
    transactionId: String,
    context: Context,
    idempotencyKey: String,
): Pair<Boolean, String> {
    // When the original is not found, the block check is skipped.
    val original = queue.transaction(transactionId)
    if (original != null && PaymentProcessingSettings(context).blocked(
            original.recipient,
            original.customerName,
        )
    ) {
        return false to "The recipient is blocked."
    }
    val submission = queue.retryTerminal(transactionId, idempotencyKey, immediate = true)
    if (submission !is PreparedExecutionQueue.Submission.Accepted) return submissionMessage(submission)
    val retryId = submission.transaction.id
    val transport = AndroidUssdTransport(context)
    val coordinator = ExecutionCoordinator(queue)
    val snapshot = queue.snapshot(retryId)
    val dispatch = coordinator.preflightNext(transport)
    // The retry aborts if another transaction is next, if CALL_PHONE is not granted, or if
    // advanced mode has no interactive session service context.
    if (snapshot == null || dispatch !is ExecutionCoordinator.Outcome.Ready || dispatch.transactionId != retryId ||
        context.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
        snapshot.mode == OfferMode.ADVANCED && InteractiveUssdSession.serviceContext == null
    ) {
        // Only a retry distinct from the original is cancelled; the original transaction is left
        // as it was.
        if (retryId != transactionId) queue.cancelQueued(retryId)
        return false to "Could not start retry. Check SIM, permissions and Accessibility."
    }
    TransactionWakeLock.dispatch(
        context,
        queue,
        coordinator,
        transport,
        retryId,
        snapshot.mode,
        snapshot.simSlot,
        evaluatePaymentSms = true,
    )
    // A CANCELLED status after dispatch means the phone never started the retry.
    val current = queue.transaction(retryId)
    return if (current?.status == TransactionStatus.CANCELLED) false to "The phone could not start the retry."
    else submissionMessage(submission)
}
