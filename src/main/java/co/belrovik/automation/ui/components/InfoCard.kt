package co.belrovik.automation.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import co.belrovik.automation.ui.screens.home.DashboardPanel

/** A titled card with one line of text. */
@Composable
fun InfoCard(title: String, text: String) {
    DashboardPanel(title) { Text(text) }
}
