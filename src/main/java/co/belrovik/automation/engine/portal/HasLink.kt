package co.belrovik.automation.engine.portal

import android.content.Context
import kotlinx.coroutines.sync.withLock

/**
 * Only checks that the credentials file exists; its contents are not validated.
 */
internal suspend fun hasLink(context: Context): Boolean =
    OnlinePortal.lock.withLock { OnlinePortal.credentials(context).baseFile.exists() }
