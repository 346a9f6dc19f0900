/*
 * Opens the editor for one offer from its menu. It holds the shared editor state cells (steps
 * list, name, price, validity, USSD text, category, mode, active flag, error and editor flag).
 * When invoked it closes the menu, then hands all of them, with the offer, to the package-level
 * edit function.
 */
package co.belrovik.automation.ui.screens.offers

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import co.belrovik.automation.engine.offers.OfferCategory
import co.belrovik.automation.engine.offers.OfferDefinition
import co.belrovik.automation.engine.offers.OfferMode
import co.belrovik.automation.engine.offers.UssdStep

internal class EditOffer(
                    private val offer: OfferDefinition,
                    private val offerMenu: MutableState<String?>,
                    private val sequenceSteps: SnapshotStateList<UssdStep>,
                    private val editing: MutableState<OfferDefinition?>,
                    private val name: MutableState<String>,
                    private val price: MutableState<String>,
                    private val validity: MutableState<String>,
                    private val ussd: MutableState<String>,
                    private val offerCategory: MutableState<OfferCategory>,
                    private val mode: MutableState<OfferMode>,
                    private val active: MutableState<Boolean>,
                    private val error: MutableState<String?>,
                    private val editor: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The menu is cleared first, so it is already closed whatever edit then does with the other
     * state.
     */
    override fun invoke() { offerMenu.value = null; edit(sequenceSteps, editing, name, price, validity, ussd, offerCategory, mode, active, error, editor, offer) }
}
