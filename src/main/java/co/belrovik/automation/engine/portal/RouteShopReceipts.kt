/*
 * Runs an endless loop on the IO dispatcher. Once both a routing config and a portal token exist,
 * each pass posts up to 12 pending receipts to the portal and settles each one by the decision
 * that comes back. ShopSmsRouting.resumeReleased is called at the start of every pass and again
 * after a paired batch. All warnings share one throttle, and any non-cancellation error ends the
 * pass until the next 5-second tick.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import android.os.SystemClock
import android.util.Log
import co.belrovik.automation.engine.messages.ShopSmsRouting
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val ROUTING_RETRY_MS = 5_000L

/** Keeps sending pending shop till receipts to the portal for verification and settles them by its decision. */
suspend fun routeShopReceipts(context: Context) = withContext(Dispatchers.IO) {
    // Warnings are suppressed until this elapsed-realtime instant, and 0 lets the first one
    // through. All three warning sites share it, so a warning at t=100000 mutes any other warning
    // until t=125000.
    var nextWarningAt = 0L
    // This is null until the first paired pass, so parser reviews are retried then and afterwards
    // only when the Nairobi date changes.
    var lastParserReviewDate: LocalDate? = null
    while (true) {
        try {
            ShopSmsRouting.resumeReleased(context)
            val routing = ShopSmsRouting.config(context)
            // The token is read only when routing is configured, and under the portal lock so the
            // read does not overlap other work done under that lock.
            val authToken = if (routing == null) null else OnlinePortal.lock.withLock { OnlinePortal.loadToken(context) }
            if (routing != null && authToken == null) {
                val now = SystemClock.elapsedRealtime()
                if (now >= nextWarningAt) {
                    nextWarningAt = now + 25_000L
                    Log.w("BingwaShopRouting", "Website receipt verification is waiting for portal pairing.")
                }
            }
            if (authToken != null) {
                val today = LocalDate.now(ZoneId.of("Africa/Nairobi"))
                if (lastParserReviewDate != today) {
                    ShopSmsRouting.retryParserReviewsToday(context)
                    lastParserReviewDate = today
                }
                // An exception escaping for one receipt abandons the rest of this batch until the
                // next pass.
                ShopSmsRouting.pending(context, 12).forEach { pending ->
                    val decision = try {
                        // amountMinor becomes a two-place decimal, so 12345 is sent as 123.45.
                        val response = OnlinePortal.request(
                            "/api/device/shop-receipts",
                            "POST",
                            JSONObject().put("code", pending.receipt.code)
                                .put("amount", BigDecimal.valueOf(pending.receipt.amountMinor, 2))
                                .put("paymentPhone", pending.receipt.payerPhone)
                                .put("paidAt", pending.receipt.paidMinuteStart)
                                .put("paidBefore", pending.receipt.paidMinuteEndExclusive),
                            authToken,
                        )
                        response.receiptDecision()
                    } catch (rejected: OnlinePortal.PortalResponseError) {
                        // A receipt the portal rejects (400/409) goes to manual review instead of retrying.
                        if (rejected.status != 400 && rejected.status != 409) throw rejected
                        ShopSmsRouting.Decision.REVIEW
                    }
                    // A null decision leaves the receipt unsettled, so it is sent again on a later
                    // pass.
                    if (decision == null) {
                        val now = SystemClock.elapsedRealtime()
                        if (now >= nextWarningAt) {
                            nextWarningAt = now + 25_000L
                            Log.w("BingwaShopRouting", "Portal returned no verified receipt decision. This receipt will retry.")
                        }
                    } else {
                        ShopSmsRouting.settle(context, pending.id, decision)
                    }
                }
                ShopSmsRouting.resumeReleased(context)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            val now = SystemClock.elapsedRealtime()
            if (now >= nextWarningAt) {
                nextWarningAt = now + 25_000L
                val reason = (error as? OnlinePortal.PortalResponseError)?.let { "HTTP ${it.status}" } ?: error.javaClass.simpleName
                Log.w("BingwaShopRouting", "Website receipt verification will retry ($reason).")
            }
        }
        delay(ROUTING_RETRY_MS)
    }
}

/**
 * A DUPLICATE status is judged by originalStatus, so a DUPLICATE with originalStatus MATCHED gives
 * MATCHED. A missing, blank or unknown status gives null.
 */
private fun JSONObject.receiptDecision(): ShopSmsRouting.Decision? {
    val status = optString("status").takeIf(String::isNotBlank)
    return when (if (status == "DUPLICATE") optString("originalStatus") else status) {
        "MATCHED" -> ShopSmsRouting.Decision.MATCHED
        "NO_MATCH" -> ShopSmsRouting.Decision.NO_MATCH
        "AMBIGUOUS", "REVIEW" -> ShopSmsRouting.Decision.REVIEW
        else -> null
    }
}
