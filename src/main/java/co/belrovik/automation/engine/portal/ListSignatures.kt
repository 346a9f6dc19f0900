/*
 * Fetches signature offers and parses them with the catalog store without installing them; the
 * portal lock is not taken here.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import co.belrovik.automation.engine.offers.OfferCatalogStore

internal suspend fun listSignatures(context: Context): List<OfferCatalogStore.SignatureOffer> {
    val store = OfferCatalogStore(context)
    return store.signatureOffers(OnlinePortal.request("/api/signature-offers", "GET", null))
}
