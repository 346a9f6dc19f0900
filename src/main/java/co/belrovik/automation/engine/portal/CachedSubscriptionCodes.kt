/*
 * Reads the cached subscription status for the current pairing token, giving null when the phone
 * is unpaired or nothing is cached.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun cachedSubscriptionCodes(context: Context): JSONObject? {
    val token = OnlinePortal.lock.withLock { OnlinePortal.loadToken(context) } ?: return null
    // Only the token read is held under the lock; the preferences read happens after it is
    // released.
    val raw = context.getSharedPreferences("bingwa_subscription_status", Context.MODE_PRIVATE)
        .getString(OnlinePortal.subscriptionCacheKey(token), null)
    // A corrupt cache entry is treated as absent.
    return raw?.let { runCatching { JSONObject(it) }.getOrNull() }
}
