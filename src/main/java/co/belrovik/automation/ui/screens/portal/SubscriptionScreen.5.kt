package co.belrovik.automation.ui.screens.portal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.portal.AirtimeSubscriptionPlan

/**
 * Stateless row: the caller owns which plan is selected and must update it in onChoose; tapping
 * never toggles on its own.
 */
@Composable
private fun PlanRow(
    plan: AirtimeSubscriptionPlan,
    selected: Boolean,
    onChoose: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Plans that carry tokens are shown as token packs rather than time-based plans
    val tokenPack = plan.tokens > 0L
    OutlinedCard {
        // Modifier order matters: selectable before background and padding makes the whole card,
        // padding included, both clickable and highlighted when selected.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(selected = selected, role = Role.RadioButton, onClick = onChoose)
                .background(if (selected) scheme.secondaryContainer else Color.Transparent)
                .padding(horizontal = 13.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(scheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (tokenPack) "▦" else "∞", color = scheme.onPrimaryContainer, style = MaterialTheme.typography.titleLarge)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    if (tokenPack) "${tokenCount(plan.tokens)} tokens" else plan.title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    if (tokenPack) "No expiry · 1 token per transaction" else plan.description,
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The amount is printed as-is after the currency code, with no grouping or decimals
            // added.
            Text("KES ${plan.amountKes}", color = scheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        }
    }
}
