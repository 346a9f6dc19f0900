/*
 * Chooses the next queued transaction to run, returning Waiting while any transaction is executing
 * or none is pending, Blocked when reconciliation is outstanding, and Ready otherwise.
 */
package co.belrovik.automation.engine.execution

class PendingExecutionScheduler(
    private val queue: PreparedExecutionQueue,
) {
    @Synchronized
    fun next(excluding: Set<String> = emptySet()): Decision {
        val transactions = queue.transactions()
        if (transactions.any { it.status == TransactionStatus.EXECUTING }) {
            return Decision.Waiting("Device busy; transaction remains pending")
        }
        val pending = queue.pending(excluding) ?: return Decision.Waiting("No pending transactions")
        // A pending transaction with a reconciliation reason is reported as Blocked instead of
        // being passed over.
        queue.pendingReconciliationReason(pending.id)?.let { return Decision.Blocked(it) }
        return Decision.Ready(pending.id)
    }

    sealed class Decision {
        data class Ready(val transactionId: String) : Decision()
        data class Waiting(val reason: String) : Decision()
        data class Blocked(val reason: String) : Decision()
    }
}
