/*
 * Private menu opener that stores this offer's id in the shared menu state when invoked.
 */
package co.belrovik.automation.ui.screens.offers

import androidx.compose.runtime.MutableState

import co.belrovik.automation.engine.offers.OfferDefinition

private class SelectOfferMenuAlt(private val offer: OfferDefinition, private val offerMenu: MutableState<String?>,) : () -> Unit {
    override fun invoke() { offerMenu.value = offer.id }
}
