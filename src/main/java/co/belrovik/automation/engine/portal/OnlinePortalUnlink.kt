/*
 * Unlinks the device by deleting stored credentials and the cached subscription key, then stopping
 * PortalExecutionService. It returns stopService's result, which is true only if the service was
 * running.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import android.content.Intent
import co.belrovik.automation.engine.messages.ShopSmsRouting
import kotlinx.coroutines.sync.withLock

internal suspend fun unlinkPortal(context: Context): Boolean {
    OnlinePortal.lock.withLock {
        // Throws IllegalStateException while a routing config exists, leaving the credentials
        // untouched.
        check(ShopSmsRouting.config(context) == null) {
            "This phone is routing shop payments. Pause checkout and finish outstanding orders before unlinking it."
        }
        synchronized(OnlinePortal.subscriptionKeyLock) {
            OnlinePortal.credentials(context).delete()
            OnlinePortal.executionSubscriptionKey = null
        }
    }
    return context.stopService(Intent(context, PortalExecutionService::class.java))
}
