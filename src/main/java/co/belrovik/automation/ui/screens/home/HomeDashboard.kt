/*
 * Renders the home screen as one column: transaction stats, a subscription card, an airtime
 * summary and recent transactions, with a pastel gradient behind it only in light themes. The
 * subscription card merges a locally observed access state with server codes that it loads once
 * per application context. It then picks one status line by a fixed priority. A produced clock
 * value wakes at the expiry moment, so the card moves from active to expired on its own. Every
 * navigation callback is passed down unchanged, so the caller owns navigation.
 */
package co.belrovik.automation.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import co.belrovik.automation.engine.portal.cachedSubscriptionCodes
import co.belrovik.automation.engine.portal.hasLink
import co.belrovik.automation.engine.portal.SubscriptionAirtimeAccess

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import org.json.JSONObject

@Composable
fun HomeDashboard(
    onTransactionClick: (String) -> Unit = {},
    onViewAll: () -> Unit = {},
    onStatusClick: (String) -> Unit = {},
    onSubscriptionClick: () -> Unit = {},
) {
    // A background luminance above 0.5 counts as a light theme; dark themes get a no-op modifier
    // and keep the theme background.
    val surface = if (MaterialTheme.colorScheme.background.luminance() > 0.5f) {
        Modifier.background(
            Brush.linearGradient(
                listOf(Color(0xFFE4F0FF), Color(0xFFF8FAFF), Color(0xFFE2F5F0)),
            )
        )
    } else {
        Modifier
    }
    Column(
        modifier = Modifier.fillMaxWidth().then(surface),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TransactionStats(onStatusClick)
        SubscriptionStatusCard(onSubscriptionClick)
        AirtimeSummary()
        RecentTransactions(onTransactionClick, onViewAll)
    }
}

@Composable
private fun SubscriptionStatusCard(onOpen: () -> Unit) {
    val context = LocalContext.current.applicationContext
    val localState by SubscriptionAirtimeAccess.localState.collectAsState()
    // These states are keyed on the application context, so they reset if it changes. A null value
    // for linked means the link is not yet known, and checking starts true until the load below
    // finishes.
    var serverCodes by remember(context) { mutableStateOf<JSONObject?>(null) }
    var linked by remember(context) { mutableStateOf<Boolean?>(null) }
    var checking by remember(context) { mutableStateOf(true) }
    // CancellationException is rethrown so that leaving composition still cancels this coroutine.
    // Other failures are swallowed, which leaves linked and serverCodes as they were. The finally
    // block always clears checking, so the card never stays on "Checking…".
    LaunchedEffect(context) {
        try {
            SubscriptionAirtimeAccess.load(context)
            linked = hasLink(context)
            // Server codes are read only once a link is confirmed.
            if (linked == true) {
                serverCodes = cachedSubscriptionCodes(context)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        } finally {
            checking = false
        }
    }

    // The later of the local and server expiry wins, and a missing server value counts as 0. For
    // example, a local 1000 and a server 5000 give 5000.
    val expiresAt = maxOf(localState.expiresAt, serverCodes?.optLong("expiresAt") ?: 0L)
    // The producer restarts whenever expiresAt changes. If expiry is 60000 ms away, it sleeps 60 s
    // and then refreshes now, so active turns false. A past expiry gets no delay.
    val now by produceState(System.currentTimeMillis(), expiresAt) {
        value = System.currentTimeMillis()
        val remaining = expiresAt - value
        if (remaining > 0) {
            delay(remaining)
            value = System.currentTimeMillis()
        }
    }
    val exempt = serverCodes?.optBoolean("exempt") == true
    val active = expiresAt > now
    val subscriptionTitle = "Subscription"
    // The first match wins, so order matters. Exempt beats an active expiry, and tokens beat a
    // pending review. A lapsed expiry shows "Expired" even while checking is still true.
    val status = when {
        exempt -> "Exempt"
        active -> "Active until " + homeSubscriptionDate.format(Instant.ofEpochMilli(expiresAt))
        localState.tokens > 0L -> "${localState.tokens} USSD tokens available"
        localState.reviewRequired -> "Airtime payment needs review"
        expiresAt > 0L -> "Expired"
        checking -> "Checking…"
        linked == false -> "Choose a subscription package"
        serverCodes != null -> "Choose a plan to run transactions"
        else -> "Status unavailable"
    }

    val scheme = MaterialTheme.colorScheme
    // The colours follow the status groups: exempt, active or token states use primary, review or
    // lapsed expiry use error, and the rest stay neutral.
    val statusColor = when {
        exempt || active || localState.tokens > 0L -> scheme.primary
        localState.reviewRequired || expiresAt > 0L -> scheme.error
        else -> scheme.onSurfaceVariant
    }
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(9.dp),
        tonalElevation = 1.dp,
        border = BorderStroke(1.dp, scheme.outline),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    subscriptionTitle,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    status,
                    color = statusColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                "Manage",
                color = scheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * The pattern gives an unpadded day, an abbreviated English month and a four-digit year, in a
 * fixed zone regardless of the device locale or time zone.
 */
private val homeSubscriptionDate: DateTimeFormatter = DateTimeFormatter
    .ofPattern("d MMM yyyy", Locale.ENGLISH)
    .withZone(ZoneId.of("Africa/Nairobi"))
