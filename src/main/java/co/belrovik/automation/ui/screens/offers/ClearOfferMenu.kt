/*
 * Closes the offer menu by setting the shared menu state to null.
 */
package co.belrovik.automation.ui.screens.offers

import androidx.compose.runtime.MutableState

internal class ClearOfferMenu(private val offerMenu: MutableState<String?>,) : () -> Unit {
    override fun invoke() { offerMenu.value = null }
}
