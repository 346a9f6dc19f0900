/*
 * Calls activateShopPayments, then starts PortalExecutionService with the same context, then sets
 * the notice text; if either call throws, notice keeps its earlier value.
 */
package co.belrovik.automation.ui.screens.portal

import android.content.Context
import androidx.compose.runtime.MutableState
import co.belrovik.automation.engine.portal.PortalExecutionService
import co.belrovik.automation.engine.portal.activateShopPayments

internal suspend fun enableShopPayments(app: Context, notice: MutableState<String?>) {
    activateShopPayments(app)
    PortalExecutionService.start(app)
    notice.value = "Bingwa will verify receipts that match a saved website checkout."
}
