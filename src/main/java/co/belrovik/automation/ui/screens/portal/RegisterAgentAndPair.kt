/*
 * Registers an agent account from the given details, then marks the account linked and ends the
 * creating state. It then starts PortalExecutionService, reloads the shop overview and posts a
 * success notice.
 */
package co.belrovik.automation.ui.screens.portal

import android.content.Context

import androidx.compose.runtime.MutableState

import co.belrovik.automation.engine.portal.OnlinePortal
import co.belrovik.automation.engine.portal.PortalExecutionService
import co.belrovik.automation.engine.portal.loadShop
import co.belrovik.automation.engine.portal.registerAgent

internal suspend fun registerAgentAndPair(
    context: Context,
    name: String,
    email: String,
    phone: String,
    password: String,
    accountLinked: MutableState<Boolean>,
    creatingAccount: MutableState<Boolean>,
    shopOverview: MutableState<OnlinePortal.ShopOverview?>,
    notice: MutableState<String?>,
) {
    // If registration throws, the exception propagates and creatingAccount and the other states
    // below keep their previous values.
    registerAgent(context, name, email, phone, password)
    accountLinked.value = true
    creatingAccount.value = false
    PortalExecutionService.start(context)
    shopOverview.value = loadShop(context, true)
    notice.value = "Account created and phone paired."
}
