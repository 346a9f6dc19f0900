package co.belrovik.automation.engine.messages

/** An M-PESA SMS with the time it was received and its transaction id, if known. */
data class MpesaMessage(
    val id: String,
    val body: String,
    val receivedAt: Long,
    val transactionId: String?,
)
