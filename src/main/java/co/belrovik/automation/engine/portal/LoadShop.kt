/*
 * Loads the paired phone's shop overview under the portal lock, throwing IllegalStateException
 * when no token is stored.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import kotlinx.coroutines.sync.withLock

internal suspend fun loadShop(context: Context, syncOffers: Boolean): OnlinePortal.ShopOverview =
    OnlinePortal.lock.withLock {
        val token = OnlinePortal.loadToken(context) ?: error("Pair this phone first.")
        // The local snapshot is uploaded before the overview is fetched, and the PUT's response is
        // ignored.
        if (syncOffers) OnlinePortal.request("/api/device/snapshot", "PUT", OnlinePortal.snapshot(context), token)
        OnlinePortal.shopOverview(OnlinePortal.request("/api/device/my-shop", "GET", null, token))
    }
