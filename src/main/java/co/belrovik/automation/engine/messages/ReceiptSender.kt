package co.belrovik.automation.engine.messages

/** The sender name and phone read from an M-PESA payment receipt. */
data class ReceiptSender(val name: String?, val phone: String?)
