package co.belrovik.automation.ui.screens.analytics

import co.belrovik.automation.engine.execution.Transaction
import co.belrovik.automation.engine.execution.TransactionStatus
import java.util.Locale

/**
 * Transaction totals. `rate()` is the success rate as a percentage. Failed, timed-out and
 * cancelled entries count as failures.
 */
internal data class Totals(val total: Int, val success: Int, val failed: Int) {
    /**
     * Returns "—" with no rows, avoiding division by zero; 3 successes of 4 give "75.0%".
     * Locale.ENGLISH keeps a dot as decimal separator.
     */
    fun rate(): String = if (total == 0) "—" else "%.1f%%".format(Locale.ENGLISH, success * 100.0 / total)

    companion object {
        // Statuses outside these sets count in neither, so success + failed can be below total.
        fun from(rows: List<Transaction>): Totals = Totals(
            total = rows.size,
            success = rows.count { it.status == TransactionStatus.SUCCEEDED },
            failed = rows.count { it.status in setOf(
                TransactionStatus.FAILED, TransactionStatus.TIMED_OUT, TransactionStatus.CANCELLED,
            ) },
        )
    }
}
