/*
 * Starts four background loops as concurrent child coroutines of the receiver scope. It returns
 * once they are launched, without waiting for them.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.launchBackgroundLoops(context: Context) {
        launch { OnlinePortal.syncSnapshots(context) }
        launch { OnlinePortal.executePortalRequests(context) }
        launch { syncShopReservations(context) }
        launch { routeShopReceipts(context) }
    }
