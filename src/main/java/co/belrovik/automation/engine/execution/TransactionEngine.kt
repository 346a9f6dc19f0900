/*
 * Keeps transactions in a map keyed by id plus a queue of ids, and hands out at most one
 * transaction at a time for execution. Rows arrive through enqueue or restore, and next() claims
 * the first QUEUED row as EXECUTING and records it in activeId. While that claim holds, next()
 * returns null. The claim is released by finish, deferDialRetry, queueRecovery or
 * returnUndialedClaim. Every public entry point is synchronized on the engine, so the map, the
 * queue and activeId change together, and each state change replaces the row with a copy().
 */
package co.belrovik.automation.engine.execution

import java.util.ArrayDeque

class TransactionEngine {
    /**
     * Ids in claim order. next() drops any id whose row is missing or no longer QUEUED, so the
     * size can count ids that will never be claimed.
     */
    private val queue = ArrayDeque<String>()
    private val transactions = linkedMapOf<String, Transaction>()
    /**
     * Id of the single claimed row; null means next() may claim another.
     */
    private var activeId: String? = null

    /**
     * Refuses the claimed row. A QUEUED row is also taken out of the queue so next() cannot claim
     * it, and any other status, terminal ones included, is overwritten with SUCCEEDED.
     */
    @Synchronized
    fun markManuallyCompleted(id: String, result: String): Boolean {
        val current = transactions[id] ?: return false
        if (current.status == TransactionStatus.EXECUTING || activeId == id) return false
        if (current.status == TransactionStatus.QUEUED) queue.remove(id)
        val now = System.currentTimeMillis()
        transactions[id] = current.copy(status = TransactionStatus.SUCCEEDED, result = result,
            operatorRetry = false, stateChangedAt = now, finishedAt = now)
        return true
    }

    // Rebuilds state from journal records into a fresh engine. Records are stored unchanged;
    // EXECUTING rows are rejected and QUEUED rows are queued in a stable order.
    @Synchronized
    fun restore(records: List<Transaction>) {
        require(
            transactions.isEmpty() && queue.isEmpty() &&
                activeId == null
        ) { "Restore requires a fresh engine" }
        // Without this check a duplicate id would silently overwrite the earlier row in the map.
        require(records.map { it.id }.distinct().size == records.size) { "Duplicate journal transactions" }
        require(records.none { it.status == TransactionStatus.EXECUTING }) {
            "Unreconciled executing transaction"
        }
        records.forEach {
            // A record that fails this check throws after the earlier records are already in the
            // map, and the queue is still empty at that point.
            require(it.id.isNotBlank() && it.offerId.isNotBlank() &&
                it.simSlot in 0..1)
            transactions[it.id] = it
        }
        // Rows without deferred dial retries come first, then operator retries, then rows with a
        // recoveryNote, then the oldest. For example, A(created 5), B(created 1, deferred once,
        // changed 9) and C(created 8, operatorRetry) restore as C, A, B.
        records.filter { it.status == TransactionStatus.QUEUED }
            .sortedWith(compareBy<Transaction>({ it.deferredDialRetryCount > 0 }).thenByDescending { it.operatorRetry }
                .thenBy { it.recoveryNote == null }
                .thenBy { if (it.deferredDialRetryCount > 0) it.stateChangedAt ?: it.createdAt else it.createdAt }
                .thenBy { it.id })
            .forEach { queue.addLast(it.id) }
    }

    @Synchronized
    fun enqueue(transaction: Transaction): Boolean {
        // Unlike restore, invalid input returns false instead of throwing, and a blank recipient
        // is also rejected.
        if (transaction.id.isBlank() || transaction.offerId.isBlank() || transaction.recipient.isBlank() ||
            transaction.simSlot !in 0..1 || transactions.containsKey(transaction.id)
        ) return false

        // The caller's status, result and finishedAt are overwritten, so every row added here
        // starts as QUEUED.
        transactions[transaction.id] = transaction.copy(
            status = TransactionStatus.QUEUED,
            result = null,
            finishedAt = null,
            stateChangedAt = transaction.stateChangedAt ?: transaction.createdAt
        )
        // New work goes to the tail, behind everything already waiting.
        queue.addLast(transaction.id)
        return true
    }

    @Synchronized
    fun next(): Transaction? {
        // Returns null instead of waiting while a claim is held.
        if (activeId != null) return null

        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // removeFirst has already consumed the id, so an orphaned or non-QUEUED entry is
            // simply discarded.
            val transaction = transactions[id] ?: continue
            if (transaction.status == TransactionStatus.QUEUED) {
                // operatorRetry and waitingForSubscription are cleared, so these flags only ever
                // describe rows that are waiting.
                val executing = transaction.copy(
                    status = TransactionStatus.EXECUTING,
                    result = null,
                    operatorRetry = false,
                    stateChangedAt = System.currentTimeMillis(),
                    waitingForSubscription = false
                )
                transactions[id] = executing
                activeId = id
                return executing
            }
        }
        return null
    }

    // Puts an undialed claim back at the head of the queue and persists it. If persisting fails,
    // the executing state and activeId are restored before the error is rethrown.
    @Synchronized
    internal fun returnUndialedClaim(
        queued: Transaction,
        executing: Transaction,
        reason: String,
        persist: () -> Unit
    ): Boolean {
        // The identity check (!==) accepts only the exact executing instance still stored, so a
        // claim that has since been replaced by any copy is rejected.
        if (activeId != executing.id || transactions[executing.id] !== executing || queued.id != executing.id) {
            return false
        }
        // The stored row is the caller's queued copy with its status taken as given, plus the
        // reason and the subscription-wait flag.
        transactions[queued.id] = queued.copy(
            result = reason,
            waitingForSubscription = true
        )
        activeId = null
        queue.addFirst(queued.id)
        try {
            persist()
        } catch (error: Exception) {
            // This undoes the addFirst above. Because persist runs inside the lock, no other call
            // can have changed the head in between.
            queue.removeFirst()
            activeId = executing.id
            transactions[executing.id] = executing
            throw error
        }
        return true
    }

    @Synchronized
    fun finish(id: String, status: TransactionStatus, result: String?): Boolean {
        // Only the currently claimed id can finish.
        if (activeId != id) return false
        // QUEUED and EXECUTING are refused, so a successful finish always leaves a terminal
        // status.
        if (status !in setOf(
                TransactionStatus.SUCCEEDED,
                TransactionStatus.FAILED,
                TransactionStatus.TIMED_OUT,
                TransactionStatus.UNKNOWN,
                TransactionStatus.CANCELLED
            )
        ) {
            return false
        }

        val transaction = transactions[id] ?: return false
        if (transaction.status != TransactionStatus.EXECUTING) return false

        val now = System.currentTimeMillis()
        transactions[id] = transaction.copy(
            status = status,
            result = result,
            stateChangedAt = now,
            finishedAt = now
        )
        activeId = null

        return true
    }

    // Moves the active transaction to the back of the queue so other queued work runs before
    // its USSD dial is retried. If persisting fails, the previous state is restored.
    @Synchronized
    internal fun deferDialRetry(
        id: String,
        retryCount: Int,
        persist: () -> Unit
    ): Boolean {
        val row = transactions[id] ?: return false
        // Deferring needs other queued ids, because with an empty queue nothing could run first.
        // retryCount must grow: with a stored count of 1, a value of 1 is refused and 2 is
        // accepted.
        if (activeId != id || row.status != TransactionStatus.EXECUTING ||
            queue.isEmpty() || retryCount <= row.deferredDialRetryCount
        ) return false
        transactions[id] = row.copy(
            status = TransactionStatus.QUEUED,
            result = "Waiting for other transactions before retrying the USSD dial",
            stateChangedAt = System.currentTimeMillis(),
            deferredDialRetryCount = retryCount
        )
        activeId = null
        queue.addLast(id)
        try {
            persist()
        } catch (error: Exception) {
            // This undoes the addLast above, restoring the queue to its state before the call.
            queue.removeLast()
            activeId = id
            transactions[id] = row
            throw error
        }
        return true
    }

    // Requeues the active transaction once, at the head of the queue, with the replanned
    // offer and SIM slot.
    @Synchronized
    fun queueRecovery(id: String, snapshot: PreparedOfferExecution, note: String): Boolean {
        val current = transactions[id] ?: return false
        // A non-null recoveryNote blocks a second recovery. Only requeueForRetry with a
        // replacement clears it.
        if (activeId != id || current.status != TransactionStatus.EXECUTING ||
            current.recoveryNote != null
        ) return false
        transactions[id] = current.copy(
            status = TransactionStatus.QUEUED,
            offerId = snapshot.offerId,
            simSlot = snapshot.simSlot,
            recoveryNote = note,
            finishedAt = null,
            stateChangedAt = System.currentTimeMillis(),
            deferredDialRetryCount = 0
        )
        activeId = null
        // Unlike deferDialRetry and returnUndialedClaim, this takes no persist callback. The
        // recovered row runs ahead of all other queued work.
        queue.addFirst(id)
        return true
    }

    @Synchronized
    fun prioritizeQueued(id: String): Boolean {
        val transaction = transactions[id] ?: return false
        // queue.remove returns false for a QUEUED row that is absent from the queue, so such a row
        // is not re-added here.
        if (transaction.status != TransactionStatus.QUEUED || !queue.remove(id)) return false

        queue.addFirst(id)
        return true
    }

    @Synchronized
    internal fun requeueForRetry(
        id: String,
        requestId: String?,
        alternateRecipient: String? = null,
        replacement: PreparedOfferExecution? = null
    ): Transaction? {
        val previous = transactions[id] ?: return null
        // Each portal requestId is applied once; a repeat returns null. A null requestId marks an
        // operator retry, which is never deduplicated. A running row can never be requeued.
        val guarded =
            previous.status == TransactionStatus.EXECUTING ||
                requestId != null && requestId in previous.portalRetryRequests
        if (guarded) return null
        // retriedFrom keeps the first origin id. originalRecipient is set only when an alternate
        // recipient is first used, and a replacement offer clears recoveryNote so recovery can
        // happen again.
        val updated = previous.copy(
            status = TransactionStatus.QUEUED,
            recipient = alternateRecipient ?: previous.recipient,
            offerId = replacement?.offerId ?: previous.offerId,
            simSlot = replacement?.simSlot ?: previous.simSlot,
            result = null,
            recoveryNote = if (replacement != null) null else previous.recoveryNote,
            retriedFrom = previous.retriedFrom ?: previous.id,
            portalRetryRequests =
                requestId?.let { previous.portalRetryRequests + it } ?: previous.portalRetryRequests,
            originalRecipient =
                previous.originalRecipient ?: previous.recipient.takeIf { alternateRecipient != null },
            operatorRetry = requestId == null,
            finishedAt = null,
            stateChangedAt = System.currentTimeMillis(),
            deferredDialRetryCount = 0
        )
        transactions[id] = updated
        // A row that was already QUEUED keeps its queue position; any other row is appended.
        if (previous.status != TransactionStatus.QUEUED) queue.addLast(id)
        return updated
    }

    /**
     * Marks a row as retried from itself unless it already records an origin.
     */
    @Synchronized
    internal fun markRetried(id: String) { transactions[id]?.let { transactions[id] = it.copy(retriedFrom = it.retriedFrom ?: id) } }

    /**
     * Peeks at the head's row without claiming it, whatever that row's status is.
     */
    @Synchronized
    fun pending(): Transaction? = queue.peekFirst()?.let(transactions::get)

    /**
     * Returns the first queued id not in excluding, or null if every queued id is excluded.
     */
    @Synchronized
    fun pending(excluding: Set<String>): Transaction? = queue.firstOrNull { it !in excluding }?.let(transactions::get)

    /**
     * Counts raw queue entries, including any that next() would skip.
     */
    @Synchronized
    fun pendingCount(): Int = queue.size

    /**
     * Sends a QUEUED row to the tail and stores the reason in result.
     */
    @Synchronized
    fun deferQueued(id: String, reason: String): Boolean {
        val current = transactions[id] ?: return false
        if (current.status != TransactionStatus.QUEUED || !queue.remove(id)) return false
        transactions[id] = current.copy(result = reason)
        queue.addLast(id)
        return true
    }

    /**
     * Changes only the slot; the row keeps its queue position.
     */
    @Synchronized
    fun updateQueuedSim(id: String, slot: Int): Boolean {
        if (slot !in 0..1) return false
        val current = transactions[id] ?: return false
        if (current.status != TransactionStatus.QUEUED) return false
        transactions[id] = current.copy(simSlot = slot)
        return true
    }

    @Synchronized
    fun cancelQueued(id: String): Boolean {
        val transaction = transactions[id] ?: return false
        if (transaction.status != TransactionStatus.QUEUED) return false

        val now = System.currentTimeMillis()
        transactions[id] = transaction.copy(
            status = TransactionStatus.CANCELLED,
            result = "Cancelled before execution",
            stateChangedAt = now,
            finishedAt = now
        )
        queue.remove(id)
        return true
    }

    /**
     * waitingForSubscription is sticky: passing false never clears it, and only next() resets it.
     * Returns false when neither the reason nor the flag would change.
     */
    @Synchronized
    internal fun recordPendingReason(
        id: String,
        reason: String,
        subscriptionWait: Boolean = false
    ): Boolean {
        val transaction = transactions[id] ?: return false
        if (transaction.status != TransactionStatus.QUEUED) return false
        val waiting = transaction.waitingForSubscription || subscriptionWait
        if (transaction.result == reason && transaction.waitingForSubscription == waiting) return false
        transactions[id] = transaction.copy(result = reason, waitingForSubscription = waiting)
        return true
    }

    @Synchronized
    fun get(id: String): Transaction? = transactions[id]

    @Synchronized
    fun snapshot(): List<Transaction> {
        // Newest first. The sort is stable, so rows with equal createdAt stay in map insertion
        // order.
        return transactions.values.sortedByDescending { it.createdAt }
    }

    @Synchronized
    fun deleteTerminal(id: String): Boolean {
        val transaction = transactions[id] ?: return false

        if (
            transaction.status == TransactionStatus.QUEUED ||
            transaction.status == TransactionStatus.EXECUTING
        ) {
            return false
        }

        // Besides the status check, a row still referenced as the claim or as a queue entry is
        // also refused.
        if (activeId == id) {
            return false
        }

        if (queue.contains(id)) {
            return false
        }

        return transactions.remove(id) != null
    }

    @Synchronized
    fun queueDepth(): Int = queue.size

    /**
     * True while a claimed row has not been released.
     */
    @Synchronized
    fun isBusy(): Boolean = activeId != null
}
