/*
 * Builds a titled section in which the caller's content lambda runs inside the same Column as the
 * title. Because of this, the caller's rows and the title share one 16dp inset and one spacing
 * rule, and the caller never has to add its own padding or card.
 */
package co.belrovik.automation.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A labelled section — a bold title and its rows in one full-width, surface-coloured card.
 */
@Composable
fun DashboardPanel(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only the container colour is overridden; the other card colours keep their CardDefaults
    // values.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Each child this lambda emits gets a 10dp gap before it, including the first one
            // after the title, because spacedBy applies between all children of the Column.
            content()
        }
    }
}
