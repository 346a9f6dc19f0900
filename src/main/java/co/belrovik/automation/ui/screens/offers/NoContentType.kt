/*
 * A content-type function that ignores the offer and always returns null.
 */
package co.belrovik.automation.ui.screens.offers

import co.belrovik.automation.engine.offers.OfferCatalogStore

object NoContentType : (OfferCatalogStore.SignatureOffer) -> Nothing? {
    override fun invoke(offer: OfferCatalogStore.SignatureOffer): Nothing? = null
}
