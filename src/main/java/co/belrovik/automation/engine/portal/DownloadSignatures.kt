/*
 * Fetches the online signature offers without a token and installs them into the local catalog,
 * all under the portal lock.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import co.belrovik.automation.engine.offers.OfferCatalogStore
import kotlinx.coroutines.sync.withLock

internal suspend fun downloadSignatures(context: Context, offerId: String?): Int = OnlinePortal.lock.withLock {
    OfferCatalogStore(context).installOnlineSignatures(
        OnlinePortal.request("/api/signature-offers", "GET", null),
        selectedId = offerId,
    )
}
