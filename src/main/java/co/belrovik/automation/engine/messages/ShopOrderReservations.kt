/*
 * Turns a server list of website shop orders into checked reservations, stores them in MpesaInbox,
 * and builds the phone, amount and time windows that ShopSmsRouting tests SMS against. synchronize
 * parses every row before saving, so one bad or duplicate row throws and nothing is stored.
 * paymentWindow and reviewWindow build the same PaymentWindow from a parsed till receipt or from a
 * merchant credit SMS.
 */
package co.belrovik.automation.engine.messages

import android.content.Context
import org.json.JSONObject

object ShopOrderReservations {
    data class PaymentWindow(
        val paymentPhone: String,
        val amountMinor: Long,
        val from: Long,
        val until: Long,
    )

    data class Reservation(
        val id: String,
        val payment: PaymentWindow,
    )

    /**
     * Accepts a 254, +254 or 0 prefix followed by nine digits starting with 1 or 7. The
     * reservation keeps the last nine digits behind a 0, so +254712345678 is stored as 0712345678.
     */
    private val phone = Regex("""(?:\+?254|0)[17][0-9]{8}""")
    private val orderId = Regex("""[A-Za-z0-9_-]{1,80}""")
    /**
     * Thirty days in milliseconds, which is 2,592,000,000; the cutoff given to
     * saveShopReservations is this far before server time.
     */
    private const val RetentionMs = 30L * 24 * 60 * 60 * 1_000L

    fun synchronize(context: Context, payload: JSONObject): List<String> {
        val enabled = payload["enabled"] as? Boolean
            ?: throw IllegalStateException("Invalid shop reservation response.")
        // A disabled response returns no IDs and never opens the inbox.
        if (!enabled) return emptyList()
        val now = payload.integer("serverTime")
        if (now <= 0L) throw IllegalStateException("Invalid shop reservation time.")
        val rows = payload.getJSONArray("orders")
        val reservations = List(rows.length()) { index ->
            val row = rows.getJSONObject(index)
            val id = (row["id"] as? String)
                ?: throw IllegalStateException("Invalid shop reservation ID.")
            val paymentPhone = (row["paymentPhone"] as? String)
                ?: throw IllegalStateException("Invalid shop payment phone.")
            val amount = row.integer("amountMinor")
            val from = row.integer("from")
            val until = row.integer("until")
            if (!orderId.matches(id) || !phone.matches(paymentPhone) || amount <= 0L
                || from <= 0L || until <= from
            ) throw IllegalStateException("Invalid shop reservation details.")
            Reservation(id, PaymentWindow("0${paymentPhone.takeLast(9)}", amount, from, until))
        }
        if (reservations.map(Reservation::id).distinct().size != reservations.size) {
            throw IllegalStateException("Duplicate shop reservation IDs.")
        }
        MpesaInbox(context).use { mpesaInbox ->
            mpesaInbox.saveShopReservations(reservations, now - RetentionMs)
        }
        // Only the IDs of reservations still open at server time are returned.
        return reservations.filter { it.payment.until > now }.map(Reservation::id)
    }

    fun paymentWindow(receipt: ShopTillReceipt): PaymentWindow = PaymentWindow(
        receipt.payerPhone,
        receipt.amountMinor,
        receipt.paidMinuteStart,
        receipt.paidMinuteEndExclusive,
    )

    fun reviewWindow(body: String, receivedAt: Long, sentAt: Long): PaymentWindow? {
        val credit = MpesaInbox.incoming(body)
            ?.takeIf { it.channel == PaymentChannel.MERCHANT }
            ?: return null
        val amount = try {
            // Converts the decimal amount to minor units, so 150.50 becomes 15050. An amount with
            // more than two decimals, or one beyond the Long range, throws, and the SMS gets no
            // window.
            credit.amount.movePointRight(2).longValueExact()
        } catch (e: ArithmeticException) {
            return null
        }
        // sentAt takes priority over receivedAt, and the window covers only that one millisecond.
        // Long.MAX_VALUE is refused so that eventTime + 1 cannot overflow.
        val eventTime = when {
            sentAt > 0L -> sentAt
            receivedAt > 0L -> receivedAt
            else -> return null
        }
        if (eventTime == Long.MAX_VALUE) return null
        return PaymentWindow(credit.phone, amount, eventTime, eventTime + 1L)
    }

    /**
     * The value is read through toString, so a fractional number such as 5.0 fails toLongOrNull
     * and throws just like a missing field.
     */
    private fun JSONObject.integer(name: String): Long = (this[name] as? Number)
        ?.toString()
        ?.toLongOrNull()
        ?: throw IllegalStateException("Invalid shop reservation number.")
}
