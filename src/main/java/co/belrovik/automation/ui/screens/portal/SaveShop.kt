/*
 * Sends the settings to saveShopSettings and puts the returned overview in shop, then picks the
 * notice from that overview's published flag.
 */
package co.belrovik.automation.ui.screens.portal

import android.content.Context
import androidx.compose.runtime.MutableState
import co.belrovik.automation.engine.portal.OnlinePortal
import co.belrovik.automation.engine.portal.saveShopSettings

internal suspend fun saveShop(
    app: Context,
    details: OnlinePortal.ShopSettings,
    shop: MutableState<OnlinePortal.ShopOverview?>,
    notice: MutableState<String?>,
) {
    val saved = saveShopSettings(app, details)
    shop.value = saved
    // A null shop or null published flag fails the == true check, so it is reported as a draft.
    notice.value = if (saved.shop?.published == true) "Shop published." else "Shop saved as a draft."
}
