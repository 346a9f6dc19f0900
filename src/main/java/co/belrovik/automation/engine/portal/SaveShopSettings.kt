/*
 * Saves shop settings to the portal while holding the shared lock. It first uploads the current
 * snapshot, then sends the cleaned settings and turns the reply into a shop overview.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveShopSettings(context: Context, settings: OnlinePortal.ShopSettings): OnlinePortal.ShopOverview = OnlinePortal.lock.withLock {
        // With no stored token this throws IllegalStateException before any request is sent.
        val token = OnlinePortal.loadToken(context) ?: error("Pair this phone first.")
        OnlinePortal.request("/api/device/snapshot", "PUT", OnlinePortal.snapshot(context), token)
        // The slug is trimmed and lowercased, so " MyShop " becomes "myshop". publishAll is always
        // true and offerIds is always an empty array.
        val body = JSONObject().put("name", settings.name.trim()).put("slug", settings.slug.trim().lowercase())
            .put("till", settings.till.trim()).put("contact", settings.contact.trim())
            .put("deviceId", settings.deviceId).put("sim", settings.sim).put("published", settings.published)
            .put("publishAll", true).put("offerIds", JSONArray())
        OnlinePortal.shopOverview(OnlinePortal.request("/api/device/my-shop", "PUT", body, token))
    }
