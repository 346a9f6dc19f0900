/*
 * Runs an endless polling loop that fetches this device's shop reservations from the portal,
 * stores them through ShopOrderReservations and posts back the IDs it stored. The token is loaded
 * only while holding OnlinePortal.lock, the same lock unlinkPortal holds while deleting
 * credentials.
 */
package co.belrovik.automation.engine.portal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import co.belrovik.automation.engine.messages.ShopOrderReservations
import co.belrovik.automation.engine.messages.ShopSmsRouting
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

// Polls the portal for shop reservations; waits longer when syncing is unavailable or after a failure.
internal suspend fun syncShopReservations(context: Context) {
    while (true) {
        try {
            val hasSmsPermission = context.checkSelfPermission(
                Manifest.permission.RECEIVE_SMS
            ) == PackageManager.PERMISSION_GRANTED
            // The token is read only when RECEIVE_SMS is granted and a routing config exists; if
            // either is missing, the loop skips the sync and waits 15 seconds.
            val token = if (!hasSmsPermission || ShopSmsRouting.config(context) == null) {
                null
            } else {
                OnlinePortal.lock.withLock { OnlinePortal.loadToken(context) }
            }
            if (token == null) {
                kotlinx.coroutines.delay(15_000)
                continue
            }
            val response = OnlinePortal.request("/api/device/shop-receipts/reservations", "GET", null, token)
            // optBoolean returns false when the key is absent, so a missing enabled flag counts as
            // disabled.
            if (!response.optBoolean("enabled")) {
                kotlinx.coroutines.delay(15_000)
                continue
            }
            val storedIds = ShopOrderReservations.synchronize(context, response)
            // The POST sends back exactly the IDs that synchronize returned.
            OnlinePortal.request(
                "/api/device/shop-receipts/reservations",
                "POST",
                JSONObject().put("ids", JSONArray(storedIds)),
                token
            )
            kotlinx.coroutines.delay(2_500)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // Any other exception from the permission check, token load, requests or storage makes
            // the loop wait 10 seconds before retrying.
            kotlinx.coroutines.delay(10_000)
        }
    }
}
