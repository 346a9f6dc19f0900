/*
 * Builds the dropdown rows for one offer inside a scrollable container. Eight settings rows come
 * first and share one handler type that is told its row title. Rows for editing, deleting,
 * preparing a queue and switching the offer on or off follow. Every handler is given `offerMenu`
 * along with the caller's state holders, so the rows keep no state of their own and write into the
 * screen's shared state.
 */
package co.belrovik.automation.ui.screens.offers

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferCategory
import co.belrovik.automation.engine.offers.OfferDefinition
import co.belrovik.automation.engine.offers.OfferMode
import co.belrovik.automation.engine.offers.UssdStep

// Content of the per-offer dropdown menu; each row's click handler is remembered per offer.
@Composable
internal fun ColumnScope.OfferDropdownContent(
    offer: OfferDefinition,
    context: Context,
    store: OfferCatalogStore,
    offerMenu: MutableState<String?>,
    optionOffer: MutableState<OfferDefinition?>,
    optionScreen: MutableState<String?>,
    optionMessage: MutableState<String>,
    sequenceSteps: SnapshotStateList<UssdStep>,
    editing: MutableState<OfferDefinition?>,
    name: MutableState<String>,
    price: MutableState<String>,
    validity: MutableState<String>,
    ussd: MutableState<String>,
    offerCategory: MutableState<OfferCategory>,
    mode: MutableState<OfferMode>,
    active: MutableState<Boolean>,
    error: MutableState<String?>,
    editor: MutableState<Boolean>,
    deletingOffer: MutableState<OfferDefinition?>,
    deleteError: MutableState<String?>,
    selectedOffer: MutableState<OfferDefinition?>,
    recipient: MutableState<String>,
    simSlot: MutableIntState,
    queueNotice: MutableState<String?>,
    confirmQueue: MutableState<Boolean>,
    offers: MutableState<List<OfferDefinition>>,
) {
    ScrollableOfferOptions {
        // The list order sets the display order of these eight rows, which always appear above the
        // four fixed rows below.
        listOf(
            "Offer Settings", "Signature",
            "Fallback Offers", "Alternative Offers", "USSD Auto Switch", "Customer Messages",
            "Offer On/Off Schedule", "Payment Matching",
        ).forEach { title ->
            OfferOptionRow(
                title,
                remember(offer, title) {
                    // The title is a key as well as the offer, so each row keeps its own handler,
                    // and switching offers rebuilds all eight.
                    OptionSelection(offer, title, offerMenu, optionOffer, optionScreen, optionMessage)
                },
            )
        }
        OfferOptionRow(
            "Edit Offer",
            remember(offer) {
                // Only `offer` is a key, so the state holders passed here are the ones from when
                // the handler was first built; the caller must keep the same holder objects across
                // recompositions.
                EditOffer(
                    offer, offerMenu, sequenceSteps, editing, name, price, validity, ussd,
                    offerCategory, mode, active, error, editor,
                )
            },
        )
        OfferOptionRow(
            "Delete Offer",
            remember(offer) {
                DeleteOfferRequest(offer, offerMenu, deletingOffer, deleteError)
            },
        )
        OfferOptionRow(
            "Prepare Queue",
            remember(offer, context) {
                // `context` is a key next to `offer`, so a new `Context` rebuilds this handler.
                QueueOfferRequest(
                    offer, context, offerMenu, selectedOffer, recipient, simSlot, queueNotice, confirmQueue,
                )
            },
        )
        // The label reads `offer.active` during composition, so it changes only when a new `offer`
        // value arrives.
        OfferOptionRow(
            if (offer.active) "Disable" else "Enable",
            remember(store, offer, context) {
                ToggleOfferActive(store, offer, context, offerMenu, offers)
            },
        )
    }
}
