/*
 * Fetches the subscription record from the portal. The shared lock is held only while the token is
 * read, not during the network request.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun subscriptionBlock(context: Context): JSONObject {
        val token = OnlinePortal.lock.withLock { OnlinePortal.loadToken(context) }
            ?: error("Pair this phone in Online Portal to manage your subscription.")
        return OnlinePortal.request("/api/device/subscription", "GET", null, token)
    }
