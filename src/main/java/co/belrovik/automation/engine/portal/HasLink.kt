/*
 * Reports whether the portal credentials file exists, checking it on the IO dispatcher under the
 * portal lock.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun hasLink(context: Context): Boolean = withContext(Dispatchers.IO) {
    OnlinePortal.lock.withLock { OnlinePortal.credentials(context).baseFile.exists() }
}
