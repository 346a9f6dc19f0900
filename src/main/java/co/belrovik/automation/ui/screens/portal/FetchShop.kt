/*
 * Replaces the shop state with the result of loadShop, called with its flag set to true, and then
 * confirms the sync in notice.
 */
package co.belrovik.automation.ui.screens.portal

import android.content.Context
import androidx.compose.runtime.MutableState
import co.belrovik.automation.engine.portal.OnlinePortal
import co.belrovik.automation.engine.portal.loadShop

internal suspend fun fetchShop(
    app: Context,
    shop: MutableState<OnlinePortal.ShopOverview?>,
    notice: MutableState<String?>,
) {
    // If loadShop throws, neither shop nor notice changes.
    shop.value = loadShop(app, true)
    notice.value = "Offers synced."
}
