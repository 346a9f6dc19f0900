package co.belrovik.automation.ui.screens.portal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.portal.AirtimeSubscriptionPlan
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit

private val balanceGradient = listOf(Color(0xFF12392F), Color(0xFF10614B))


private val mint = Color(0xFFADF4CB)


/**
 * The zone is fixed to Nairobi so the literal 'EAT' label stays true whatever the device zone is;
 * English locale keeps month names in English.
 */
private val subscriptionExpiry: DateTimeFormatter = DateTimeFormatter
        .ofPattern("d MMM yyyy, HH:mm 'EAT'", Locale.ENGLISH)
        .withZone(ZoneId.of("Africa/Nairobi"))


@Composable
private fun SubscriptionBalance(
    exempt: Boolean,
    expiresAt: Long,
    now: Long,
    tokens: Long,
) {
    val timeRemaining = if (exempt) {
        "Admin exemption"
    } else {
        remainingTime(expiresAt.minus(now))
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.horizontalGradient(balanceGradient))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "Subscription balance",
            color = mint,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            text = timeRemaining,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        // The date line is skipped for exempt accounts and for an expiry of zero or less, so the
        // epoch itself is never shown as a date.
        if (!exempt && expiresAt > 0) {
            Text(
                text = "${
                if (expiresAt > now) "Expires" else "Expired"
            } ${subscriptionExpiry.format(Instant.ofEpochMilli(expiresAt))}",
                color = mint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        HorizontalDivider(color = mint.copy(alpha = 0.35f))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${tokenCount(tokens)} tokens remaining",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // This label does not depend on expiresAt or exempt.
            Text(
                text = "No expiry",
                color = mint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}


// Formats a remaining duration as "[D d  ]H h  M min".
private fun remainingTime(millis: Long): String {
    // Zero or negative means the expiry has passed or was never set, so no breakdown is built from
    // a negative span.
    if (millis <= 0) return "No active time"
    val totalMinutes = TimeUnit.MILLISECONDS.toMinutes(millis)
    // A positive span under 60,000 ms truncates to zero minutes; this keeps it from reading as "0
    // h  0 min".
    if (totalMinutes == 0L) return "Less than 1 minute"
    // Units are cut from whole minutes: 1,530 min gives 1 day, (1530 / 60) % 24 = 1 h and 1530 %
    // 60 = 30 min, shown as "1 d  1 h  30 min".
    val days = totalMinutes / (24 * 60)
    val hours = (totalMinutes / 60) % 24
    val minutes = totalMinutes % 60
    return buildString {
        if (days > 0) append("$days d  ")
        append("$hours h  $minutes min")
    }
}


@Composable
private fun PlanRow(
    plan: AirtimeSubscriptionPlan,
    selected: Boolean,
    onChoose: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Only plans with a positive token count get the token line.
    val isTokenPack = plan.tokens > 0
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = selected, onClick = onChoose)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = plan.name,
                    color = if (selected) colors.primary else colors.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                if (isTokenPack) {
                    Text(
                        text = "${tokenCount(plan.tokens)} tokens",
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
