/*
 * Renders one offer as a full-width row: a text block with the offer's name, price, validity,
 * category, mode and schedule label, plus a menu button that anchors a dropdown of actions. The
 * row keeps no state of its own. Every hoisted state holder it receives goes unchanged to
 * OfferDropdownContent, so the dropdown's actions write straight into the parent screen's editor,
 * delete, option and queue state. Which dropdown is open is shared through offerMenu, which holds
 * one offer id or null.
 */
package co.belrovik.automation.ui.screens.offers

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferCategory
import co.belrovik.automation.engine.offers.OfferDefinition
import co.belrovik.automation.engine.offers.OfferExecutionSettings
import co.belrovik.automation.engine.offers.OfferMode
import co.belrovik.automation.engine.offers.UssdStep

/**
 * Because this is an extension on ColumnScope, it can only be called from inside a Column, with
 * one call per offer row.
 */
@Composable
internal fun ColumnScope.OfferItemContent(
    offer: OfferDefinition,
    clockPulse: MutableIntState,
    offerMenu: MutableState<String?>,
    context: Context,
    store: OfferCatalogStore,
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
                    // The row spans the full width. Its children are centred vertically, so the
                    // single-line menu button lines up with the middle of the multi-line text
                    // block.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 7.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the text column all width left over after the button is
                        // measured, so long names never push the menu button off the row.
                        Column(Modifier.weight(1f)) {
                            Text(offer.name, style = MaterialTheme.typography.bodyMedium)
                            // The price line is built from three fields joined by middle dots, for
                            // example priceKes 50 gives "KES 50 · <validityLabel> · <category enum
                            // name>".
                            Text(
                                "KES ${offer.priceKes} · ${offer.validityLabel} · ${offer.category.name}",
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // Recomputed on each clock pulse so the schedule label stays current
                            val activeLabel = remember(offer.id, offer.active, clockPulse.intValue) {
                                // The remember keys are the offer's id, its active flag and the
                                // pulse. Between pulses the cached string is reused across
                                // recompositions, and a change to any key forces a fresh call.
                                OfferExecutionSettings.onOffScheduleLabel(offer.id, offer.active)
                            }
                            // mode.name is the enum constant's name, shown as is without
                            // formatting.
                            Text(
                                "${offer.mode.name} · $activeLabel",
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // The Box gives DropdownMenu an anchor, so the menu opens at the button's
                        // position rather than elsewhere in the row.
                        Box(contentAlignment = Alignment.TopStart) {
                            // onClick takes the function value returned by SelectOfferMenu for
                            // this offer and the shared offerMenu holder.
                            TextButton(onClick = SelectOfferMenu(offer, offerMenu)) { OfferMenuButtonLabel() }
                            // expanded is derived, not stored. Only a row whose id equals
                            // offerMenu.value shows its menu, so a single shared value keeps at
                            // most one distinct offer's dropdown open. Dismissal goes through
                            // ClearOfferMenu on that same holder.
                            DropdownMenu(
                                expanded = offerMenu.value == offer.id,
                                onDismissRequest = ClearOfferMenu(offerMenu),
                                modifier = Modifier.width(268.dp),
                            ) {
                                // The arguments are positional, so their order must match
                                // OfferDropdownContent's parameters. Several neighbours share the
                                // type MutableState<String>: optionMessage, name, price, validity,
                                // ussd and recipient. Swapping any two of them still compiles but
                                // wires the wrong fields.
                                OfferDropdownContent(
                                    offer,
                                    context,
                                    store,
                                    offerMenu,
                                    optionOffer,
                                    optionScreen,
                                    optionMessage,
                                    sequenceSteps,
                                    editing,
                                    name,
                                    price,
                                    validity,
                                    ussd,
                                    offerCategory,
                                    mode,
                                    active,
                                    error,
                                    editor,
                                    deletingOffer,
                                    deleteError,
                                    selectedOffer,
                                    recipient,
                                    simSlot,
                                    queueNotice,
                                    confirmQueue,
                                    offers,
                                )
                            }
                        }
                    }
}
