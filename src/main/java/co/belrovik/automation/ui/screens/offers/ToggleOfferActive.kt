/*
 * Flips an offer between active and inactive from its menu. It closes the menu and saves a copy
 * with the flag inverted. On success the list is refreshed, otherwise a long toast explains why.
 */
package co.belrovik.automation.ui.screens.offers

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferDefinition

internal class ToggleOfferActive(
                    private val store: OfferCatalogStore,
                    private val offer: OfferDefinition,
                    private val context: Context,
                    private val offerMenu: MutableState<String?>,
                    private val offers: MutableState<List<OfferDefinition>>,
) : () -> Unit {
    /**
     * The toast depends on the old flag: an active offer lists its validation errors joined by ";
     * ", and an inactive one reports an incomplete sequence.
     */
    override fun invoke() { offerMenu.value = null; if (store.save(offer.copy(active = !offer.active))) refresh(store, offers) else Toast.makeText(context, if (offer.active) "Offer cannot be disabled: ${offer.validationErrors().joinToString("; ")}" else "Offer cannot be enabled until its sequence is complete", Toast.LENGTH_LONG).show() }
}
