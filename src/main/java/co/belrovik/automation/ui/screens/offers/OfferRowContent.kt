/*
 * Draws one offer row, with the name above a line showing the price in KSh and the validity.
 * Unless starters is set, it also draws an install button on the right. The button is disabled
 * while installingOffer is non-null or once installedSignatures marks this item's id true. Its
 * click handler comes from installOfferClick, which receives the shared install, notice,
 * installed-flag and offer-list states. OfferActionLabel reads some of those same states to draw
 * the button's label.
 */
package co.belrovik.automation.ui.screens.offers

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferDefinition
import kotlinx.coroutines.CoroutineScope

internal class OfferRowContent(
    private val starters: Boolean,
    private val installedSignatures: SnapshotStateMap<String, Boolean>,
    private val item: OfferCatalogStore.SignatureOffer,
    private val downloadScope: CoroutineScope,
    private val context: Context,
    private val store: OfferCatalogStore,
    private val installingOffer: MutableState<String?>,
    private val libraryNotice: MutableState<String?>,
    private val offers: MutableState<List<OfferDefinition>>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 9.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the width left after the button, so the button sits
            // at the row's end.
            Column(Modifier.weight(1f)) {
                Text(item.name, style = MaterialTheme.typography.titleSmall)
                Text(
                    "KSh ${item.priceKes} · ${item.validity}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (!starters) {
                // A non-null installingOffer disables the button on every row, not only on the
                // offer being installed.
                val busy = installingOffer.value != null
                // A missing map entry counts as not installed because null != true, so an unknown
                // id stays enabled when nothing is busy.
                val enabled = !busy && installedSignatures[item.id] != true
                val onClick =
                    remember(item, downloadScope, context, store) {
                        installOfferClick(
                            item,
                            downloadScope,
                            installingOffer,
                            libraryNotice,
                            context,
                            installedSignatures,
                            store,
                            offers,
                        )
                    }
                TextButton(onClick = onClick, enabled = enabled) {
                    OfferActionLabel(installedSignatures, item, installingOffer)
                }
            }
        }
    }
}
