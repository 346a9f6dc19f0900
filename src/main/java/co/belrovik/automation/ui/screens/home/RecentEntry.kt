package co.belrovik.automation.ui.screens.home

import co.belrovik.automation.engine.execution.Transaction
import co.belrovik.automation.engine.messages.RecentPaymentReceipt

/** A recent row from either source: execution history or a payment receipt. */
internal sealed interface RecentEntry {
    /**
     * One timestamp per entry, whichever source the row came from.
     */
    val time: Long

    data class Execution(val row: Transaction) : RecentEntry {
        // Latest state change, else finish time, else creation time.
        override val time: Long get() = row.stateChangedAt ?: row.finishedAt ?: row.createdAt
    }

    data class Receipt(val row: RecentPaymentReceipt) : RecentEntry {
        /**
         * Receipts have only one time, the moment they were received.
         */
        override val time: Long get() = row.receivedAt
    }
}
