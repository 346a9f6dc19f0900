package co.belrovik.automation.engine.execution

import android.content.Context
import android.os.PowerManager
import co.belrovik.automation.engine.messages.MpesaInbox
import co.belrovik.automation.engine.offers.OfferMode
import co.belrovik.automation.engine.ussd.AdvancedUssdDialBridge
import co.belrovik.automation.engine.ussd.AndroidUssdTransport
import java.util.concurrent.ConcurrentHashMap

/**
 * Starts an automatic dial on the path its mode takes and keeps the phone awake for that
 * transaction until the queue settles or requeues it ([release]).
 */
object TransactionWakeLock {
    private const val TIMEOUT_MS = 5 * 60_000L
    private val held = ConcurrentHashMap<String, PowerManager.WakeLock>()

    /**
     * ADVANCED offers go to [AdvancedUssdDialBridge]; the rest are sent single-shot. A start that
     * is refused before anything is dialed cancels the queued row, except when it only waits for
     * a subscription. With [evaluatePaymentSms], the refusal is also written as the reason of the
     * M-PESA message that the transaction came from.
     */
    fun dispatch(
        context: Context,
        queue: PreparedExecutionQueue,
        coordinator: ExecutionCoordinator,
        transport: AndroidUssdTransport,
        transactionId: String,
        mode: OfferMode,
        simSlot: Int,
        evaluatePaymentSms: Boolean = false,
    ) {
        val app = context.applicationContext
        acquire(app, transactionId)
        val refusal = if (mode == OfferMode.ADVANCED) {
            when (val start = AdvancedUssdDialBridge.start(app, transactionId, simSlot)) {
                is AdvancedUssdDialBridge.Result.Started -> null
                is AdvancedUssdDialBridge.Result.Rejected -> start.reason.takeUnless { start.subscriptionRequired }
            }
        } else {
            when (val start = coordinator.dispatchSingleShot(transport, true, transactionId) {}) {
                is ExecutionCoordinator.Outcome.Rejected -> start.reason
                is ExecutionCoordinator.Outcome.Waiting ->
                    start.reason.takeUnless { start.subscriptionRequired || queue.transaction(transactionId)?.recoveryNote != null }
                else -> null
            }
        }
        if (refusal != null && queue.cancelQueued(transactionId) && evaluatePaymentSms) {
            val transaction = queue.transaction(transactionId)
            listOfNotNull(transactionId, transaction?.retriedFrom)
                .firstOrNull { it.startsWith("auto-mpesa-") }
                ?.let { id -> MpesaInbox(app).use { it.saveAutomationReason(id.removePrefix("auto-mpesa-"), refusal) } }
        }
        // Nothing is executing for this id any more: a refusal, a wait or an immediate result.
        if (queue.transaction(transactionId)?.status != TransactionStatus.EXECUTING) release(transactionId)
    }

    fun release(transactionId: String) {
        held.remove(transactionId)?.let { if (it.isHeld) it.release() }
    }

    private fun acquire(context: Context, transactionId: String) {
        val power = context.getSystemService(PowerManager::class.java) ?: return
        held.computeIfAbsent(transactionId) {
            power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Bingwa:transaction").apply {
                setReferenceCounted(false)
                acquire(TIMEOUT_MS)
            }
        }
    }
}
