package co.belrovik.automation.engine.portal

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs the snapshot sync and the portal request executor side by side. */
suspend fun runBackground(context: Context) {
    // Returns only after both loops end, and a failure in one cancels the other.
    withContext(Dispatchers.IO) {
        launch { OnlinePortal.syncSnapshots(context) }
        launch { OnlinePortal.executePortalRequests(context) }
    }
}
