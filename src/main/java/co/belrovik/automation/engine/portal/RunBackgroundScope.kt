package co.belrovik.automation.engine.portal

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts four independent child coroutines in the receiver scope and returns without waiting for
 * them.
 */
internal suspend fun CoroutineScope.runBackgroundScope(context: Context) {
        launch { runBackgroundPart1(context) }
        launch { runBackgroundPart2(context) }
        launch { OnlinePortal.syncShopReservations(context) }
        launch { OnlinePortal.routeShopReceipts(context) }
    }
