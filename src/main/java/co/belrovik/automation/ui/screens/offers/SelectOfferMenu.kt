/*
 * Opens the menu for one offer by storing that offer's id in the shared menu state.
 */
package co.belrovik.automation.ui.screens.offers

import androidx.compose.runtime.MutableState

import co.belrovik.automation.engine.offers.OfferDefinition

internal class SelectOfferMenu(private val offer: OfferDefinition, private val offerMenu: MutableState<String?>,) : () -> Unit {
    override fun invoke() { offerMenu.value = offer.id }
}
