/*
 * Fetches the shop overview through loadShop, passing true, and stores the result in the Compose
 * state that the screen reads.
 */
package co.belrovik.automation.ui.screens.portal

import android.content.Context

import androidx.compose.runtime.MutableState

import co.belrovik.automation.engine.portal.OnlinePortal
import co.belrovik.automation.engine.portal.loadShop

internal suspend fun loadShopOverview(
    context: Context,
    shopOverview: MutableState<OnlinePortal.ShopOverview?>,
) {
    shopOverview.value = loadShop(context, true)
}
