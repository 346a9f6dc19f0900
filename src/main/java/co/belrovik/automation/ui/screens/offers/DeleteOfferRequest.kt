/*
 * Starts deleting one offer when invoked: it closes the offer menu, records this offer as the one
 * being deleted, and resets the delete error to an empty string rather than null.
 */
package co.belrovik.automation.ui.screens.offers

import androidx.compose.runtime.MutableState

import co.belrovik.automation.engine.offers.OfferDefinition

internal class DeleteOfferRequest(
                    private val offer: OfferDefinition,
                    private val offerMenu: MutableState<String?>,
                    private val deletingOffer: MutableState<OfferDefinition?>,
                    private val deleteError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() { offerMenu.value = null; deletingOffer.value = offer; deleteError.value = "" }
}
