/*
 * Runs automatic execution passes over a PreparedExecutionQueue on the main looper.
 * requestDispatch posts one coalesced task. Each pass asks PendingExecutionScheduler for the next
 * transaction and hands its id to the execution adapter. Blocked transactions are deferred and
 * skipped for the rest of the pass, and deferForCurrent lets the adapter set its current
 * transaction aside.
 */
package co.belrovik.automation.engine.execution

import android.os.Handler
import android.os.Looper
import android.util.Log

class AutomaticExecutionDispatcher(
    private val queue: PreparedExecutionQueue,
) {
    private val scheduler = PendingExecutionScheduler(queue)
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var enabled = true
    private var executionAdapter: ((String) -> Unit)? = null
    /**
     * Holds ids deferred while no pass was running; the next pass starts by skipping them, then
     * clears this set.
     */
    private val skipOnNextPass = mutableSetOf<String>()
    /**
     * Points at the running pass's own skip set so deferForCurrent can add to it mid-pass; it is
     * null between passes.
     */
    private var activePassSkipped: MutableSet<String>? = null

    @Synchronized fun setExecutionAdapter(adapter: ((String) -> Unit)?) {
        executionAdapter = adapter
        requestDispatch()
    }

    fun requestDispatch() {
        if (!enabled) return
        // Removing before posting keeps at most one dispatch task queued, so a burst of requests
        // collapses into one pass.
        handler.removeCallbacks(dispatchTask)
        handler.post(dispatchTask)
    }

    private fun dispatchIfReady() {
        if (!enabled) return
        val adapter = synchronized(this) { executionAdapter }
        if (adapter == null) {
            queue.pending()?.let { recordWait(it.id, "Automatic dispatcher is not connected yet") }
            return
        }
        val skipped = linkedSetOf<String>().apply {
            synchronized(this@AutomaticExecutionDispatcher) {
                addAll(skipOnNextPass)
                skipOnNextPass.clear()
                activePassSkipped = this
            }
        }
        try {
            repeat(queue.pendingCount().coerceAtLeast(1)) {
                when (val decision = scheduler.next(skipped)) {
                    is PendingExecutionScheduler.Decision.Ready -> {
                        adapter(decision.transactionId)
                        // If the adapter called deferForCurrent for this id, the id is now in
                        // skipped, so the pass tries another transaction; otherwise one dispatch
                        // ends the pass.
                        if (skipped.contains(decision.transactionId)) return@repeat
                        return
                    }
                    is PendingExecutionScheduler.Decision.Waiting -> {
                        queue.pending(skipped)?.let { recordWait(it.id, decision.reason) }
                        return
                    }
                    is PendingExecutionScheduler.Decision.Blocked -> {
                        val transaction = queue.pending(skipped) ?: return
                        recordWait(transaction.id, decision.reason)
                        // Defer the blocked transaction and move on to another pending one.
                        queue.deferQueued(transaction.id, decision.reason)
                        skipped += transaction.id
                    }
                }
            }
        } finally {
            // Clearing in finally routes any later deferForCurrent, even after an exception, to
            // skipOnNextPass and a fresh dispatch.
            synchronized(this) { activePassSkipped = null }
        }
    }

    private fun recordWait(id: String, reason: String) {
        val pending = queue.transaction(id) ?: return
        // Repeating the same reason is ignored, so a stalled queue isn't rewritten or logged on
        // every pass.
        if (pending.result == reason) return
        queue.recordPendingReason(id, reason)
        Log.i("BingwaAutoTrace", "Scheduler waiting: $reason")
    }

    fun deferForCurrent(id: String, reason: String) {
        if (!queue.deferQueued(id, reason)) return
        val immediate = synchronized(this) {
            // During a pass the id joins that pass's skip set and the loop carries on; otherwise
            // it is saved for the next pass, which is requested at once.
            activePassSkipped?.add(id) ?: skipOnNextPass.add(id)
            activePassSkipped == null
        }
        if (immediate) requestDispatch()
    }

    fun stop() {
        enabled = false
        handler.removeCallbacks(dispatchTask)
    }

    private val dispatchTask = Runnable { dispatchIfReady() }
}
