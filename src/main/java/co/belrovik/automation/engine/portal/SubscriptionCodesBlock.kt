/*
 * Lists subscription codes when code is null, and otherwise redeems the given code. It then caches
 * the exempt and expiry fields under a per-token key and wakes the execution dispatcher when they
 * change.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun subscriptionCodesBlock(code: String?, context: Context): JSONObject {
        val token = OnlinePortal.lock.withLock { OnlinePortal.loadToken(context) }
            ?: error("Pair this phone in Online Portal first.")
        val response = if (code == null) {
            OnlinePortal.request("/api/device/subscription/codes", "GET", null, token)
        } else {
            OnlinePortal.request("/api/device/subscription/redeem", "POST", JSONObject().put("code", code), token)
        }
        // Missing fields default to false and 0, so a reply without them still produces a status
        // to cache.
        val status = JSONObject()
            .put("exempt", response.optBoolean("exempt"))
            .put("expiresAt", response.optLong("expiresAt"))
        val prefs = context.getSharedPreferences("bingwa_subscription_status", Context.MODE_PRIVATE)
        val key = OnlinePortal.subscriptionCacheKey(token)
        // Comparing the serialized status means repeated identical replies do not trigger another
        // dispatch.
        if (prefs.getString(key, null) != status.toString()) {
            prefs.edit().putString(key, status.toString()).apply()
            ExecutionQueueRegistry.dispatcher(context).requestDispatch()
        }
        return response
    }
