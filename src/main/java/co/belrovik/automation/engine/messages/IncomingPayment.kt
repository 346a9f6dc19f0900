package co.belrovik.automation.engine.messages

import java.math.BigDecimal

/** A customer payment detected in an M-PESA message. */
data class IncomingPayment(
    val amount: BigDecimal,
    val phone: String,
    val customerName: String?,
    val channel: PaymentChannel,
)
