/*
 * Prepares queueing for one offer from its menu. When invoked it closes the menu, selects the
 * offer, empties the recipient and picks a SIM slot. It then resets the queue notice to an empty
 * string and the confirmation flag to false.
 */
package co.belrovik.automation.ui.screens.offers

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import co.belrovik.automation.engine.offers.OfferDefinition
import co.belrovik.automation.engine.offers.OfferExecutionSettings

internal class QueueOfferRequest(
                    private val offer: OfferDefinition,
                    private val context: Context,
                    private val offerMenu: MutableState<String?>,
                    private val selectedOffer: MutableState<OfferDefinition?>,
                    private val recipient: MutableState<String>,
                    private val simSlot: MutableIntState,
                    private val queueNotice: MutableState<String?>,
                    private val confirmQueue: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
                                    // Only the stored global slot is clamped to 0..1: a saved 5
                                    // becomes 1 and a missing key gives 0. A per-offer slot from
                                    // preferredSim is used as returned.
                                    offerMenu.value = null; selectedOffer.value = offer; recipient.value = ""
                                    // Offer-specific SIM first, otherwise the global SIM preference
                                    simSlot.intValue = OfferExecutionSettings.preferredSim(offer.id) ?: context.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE).getInt("slot", 0).coerceIn(0, 1)
                                    queueNotice.value = ""; confirmQueue.value = false
                                }
}
