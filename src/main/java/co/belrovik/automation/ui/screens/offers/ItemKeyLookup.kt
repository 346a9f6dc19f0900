/*
 * Turns a per-offer key function into a key lookup by list index over a fixed offer list.
 */
package co.belrovik.automation.ui.screens.offers

import co.belrovik.automation.engine.offers.OfferCatalogStore

class ItemKeyLookup(
    private val key: (OfferCatalogStore.SignatureOffer) -> Any,
    private val items: List<OfferCatalogStore.SignatureOffer>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws instead of returning a key.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
