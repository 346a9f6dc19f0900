/*
 * Reads the local subscription key for execution on the IO dispatcher, suspending the caller
 * meanwhile.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun localSubscriptionKey(context: Context): String? =
    withContext(Dispatchers.IO) { OnlinePortal.localSubscriptionKeyForExecution(context) }
