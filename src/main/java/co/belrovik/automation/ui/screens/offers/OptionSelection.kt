/*
 * Opens an option screen for one offer from its menu. When invoked it closes the menu, records the
 * offer in optionOffer and sets optionScreen from the chosen option label. It also clears
 * optionMessage, so the screen starts without text from an earlier pick.
 */
package co.belrovik.automation.ui.screens.offers

import androidx.compose.runtime.MutableState

import co.belrovik.automation.engine.offers.OfferDefinition

internal class OptionSelection(
                                                    private val offer: OfferDefinition,
                                                    private val option: String,
                                                    private val offerMenu: MutableState<String?>,
                                                    private val optionOffer: MutableState<OfferDefinition?>,
                                                    private val optionScreen: MutableState<String?>,
                                                    private val optionMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
                                                        offerMenu.value = null
                                                        optionOffer.value = offer
                                                        // The schedule option opens the "Active Hours" screen
                                                        optionScreen.value = if (option == "Offer On/Off Schedule") "Active Hours" else option
                                                        // Reset to an empty string, not null, on every pick.
                                                        optionMessage.value = ""
                                                    }
}
