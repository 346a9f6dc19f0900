/*
 * Uploads the device snapshot while holding the shared portal lock. It returns false, without
 * sending anything, when no pairing token is stored.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import kotlinx.coroutines.sync.withLock

internal suspend fun pushSnapshot(context: Context): Boolean = OnlinePortal.lock.withLock {
        OnlinePortal.loadToken(context)?.let { OnlinePortal.request("/api/device/snapshot", "PUT", OnlinePortal.snapshot(context), it); true } ?: false
    }
