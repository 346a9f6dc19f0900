/*
 * Immutable value for one received payment; amount is text, reason and sender are nullable.
 */
package co.belrovik.automation.engine.messages

data class RecentPaymentReceipt(
    val id: String,
    val reference: String,
    val amount: String,
    val receivedAt: Long,
    val reason: String?,
    val sender: ReceiptSender?,
)
