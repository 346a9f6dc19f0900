/*
 * Wraps a per-offer content-type function as a lookup by list index over a fixed offer list.
 */
package co.belrovik.automation.ui.screens.offers

import co.belrovik.automation.engine.offers.OfferCatalogStore

class ItemContentTypeLookup(
    private val contentType: (OfferCatalogStore.SignatureOffer) -> Any?,
    private val items: List<OfferCatalogStore.SignatureOffer>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
