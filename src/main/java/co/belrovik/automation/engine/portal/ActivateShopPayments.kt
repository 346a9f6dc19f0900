/*
 * Turns on shop payment SMS routing for this phone while holding the portal lock. Pairing, the SMS
 * permission and server approval are checked in that order, and each failed check throws
 * IllegalStateException with a message meant for the user.
 */
package co.belrovik.automation.engine.portal

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import co.belrovik.automation.engine.messages.ShopSmsRouting
import kotlinx.coroutines.sync.withLock

internal suspend fun activateShopPayments(context: Context) {
    OnlinePortal.lock.withLock {
        val token = OnlinePortal.loadToken(context) ?: error("Pair this phone first.")
        check(
            context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) ==
                PackageManager.PERMISSION_GRANTED
        ) { "Allow SMS access for Bingwa first." }
        val policy = OnlinePortal.request("/api/device/shop-receipts", "GET", null, token)
        check(policy.optBoolean("enabled")) {
            "This phone has not been approved to verify this shop’s payment SMS."
        }
        // getLong throws if the policy has no serverTime, so routing is only activated with the
        // server's time.
        ShopSmsRouting.activate(context, policy.getLong("serverTime"))
    }
}
