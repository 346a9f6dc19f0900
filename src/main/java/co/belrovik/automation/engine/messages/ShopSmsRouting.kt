/*
 * Keeps the shop state of payment SMS in MpesaInbox. A new message is held as pending or review
 * only when it matches a reservation. Pending receipts are then settled as matched, released or
 * review, and released ones are handed to ordinary matching. Each public call opens its own
 * MpesaInbox and closes it with use.
 */
package co.belrovik.automation.engine.messages

import android.content.Context
import android.util.Log
import java.time.LocalDate
import java.time.ZoneId

/** Routing state for shop payment SMS. */
object ShopSmsRouting {
    const val PENDING = "pending"
    private const val MATCHED = "matched"
    const val REVIEW = "review"
    const val RELEASED = "released"
    const val RELEASED_PENDING = "released_pending"
    const val PENDING_REASON = "Waiting for website payment verification"
    const val PARSER_FAILURE_REASON =
        "Website payment needs review because the receipt could not be verified"

    data class Config(
        val activatedAt: Long,
        val reservationsEnabled: Boolean = false,
    )

    /**
     * The time check runs after the inbox is opened. The saved Config always starts with
     * reservationsEnabled false, and the caller gets back whatever activateShop returns.
     */
    fun activate(context: Context, serverTime: Long = System.currentTimeMillis()): Config {
        MpesaInbox(context).use { inbox ->
            if (serverTime <= 0L) {
                throw IllegalStateException("The VPS did not return a valid receipt activation time.")
            }
            return inbox.activateShop(Config(serverTime))
        }
    }

    fun config(context: Context): Config? = MpesaInbox(context).use { it.shopConfig() }

    /** Returns the shop state for a new SMS: pending for a till receipt with a
     * matching reservation, review for another merchant credit with a matching
     * reservation, or null when the message is not held for the shop.
     */
    internal fun initialState(
        body: String,
        receivedAt: Long,
        sentAt: Long,
        hasReservation: (ShopOrderReservations.PaymentWindow) -> Boolean,
    ): String? {
        // A parsed till receipt decides the result alone: when it has no reservation the result is
        // null, and the merchant credit review path is not tried.
        val receipt = ShopTillReceipt.parse(body)
        if (receipt != null) {
            return PENDING.takeIf { hasReservation(ShopOrderReservations.paymentWindow(receipt)) }
        }
        val review = ShopOrderReservations.reviewWindow(body, receivedAt, sentAt) ?: return null
        return REVIEW.takeIf { hasReservation(review) }
    }

    fun retryParserReviewsToday(context: Context): Int {
        // The bounds run from midnight to the next midnight of the current day in Nairobi time,
        // whatever the device's time zone.
        val zone = ZoneId.of("Africa/Nairobi")
        val today = LocalDate.now(zone)
        val from = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val until = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        MpesaInbox(context).use { inbox ->
            return inbox.retryShopParserReviews(from, until)
        }
    }

    fun pending(context: Context, limit: Int = 32): List<Pending> {
        MpesaInbox(context).use { inbox ->
            return buildList {
                // A body that no longer parses is moved from pending to review with the parser
                // failure reason instead of being returned, so the list can be shorter than limit.
                inbox.shopMessages(PENDING, limit).forEach { (id, body) ->
                    ShopTillReceipt.parse(body)?.let { add(Pending(id, it)) }
                        ?: inbox.setShopState(
                            id,
                            PENDING,
                            REVIEW,
                            PARSER_FAILURE_REASON,
                        )
                }
            }
        }
    }

    fun settle(context: Context, id: String, decision: Decision) {
        // NO_MATCH carries no reason and goes to released_pending, not released.
        val (state, reason) = when (decision) {
            Decision.MATCHED -> MATCHED to "Payment reserved for its website order"
            Decision.NO_MATCH -> RELEASED_PENDING to null
            Decision.REVIEW -> REVIEW to "Website payment needs review before fulfillment"
        }
        MpesaInbox(context).use { it.setShopState(id, PENDING, state, reason) }
        // A no-match release is passed to ordinary matching at once instead of waiting for a later
        // resumeReleased call.
        if (decision == Decision.NO_MATCH) resumeReleased(context)
    }

    enum class Decision { MATCHED, NO_MATCH, REVIEW }

    data class Pending(val id: String, val receipt: ShopTillReceipt)

    /** Passes released shop messages to ordinary matching. A message that fails
     * stays released_pending and is tried again on a later call.
     */
    @Synchronized
    fun resumeReleased(context: Context, limit: Int = 32) {
        MpesaInbox(context).use { inbox ->
            inbox.shopMessages(RELEASED_PENDING, limit).forEach { (id, body) ->
                try {
                    // The release is completed only after onLiveMessage returns. A
                    // RuntimeException from either call is logged by class name alone, and the
                    // loop moves on to the next message.
                    MpesaAutomation.onLiveMessage(context.applicationContext, inbox, id, body)
                    inbox.completeOrdinaryRelease(id)
                } catch (e: RuntimeException) {
                    Log.w("BingwaShopRouting", "Ordinary matching will retry: ${e.javaClass.simpleName}.")
                }
            }
        }
    }
}
