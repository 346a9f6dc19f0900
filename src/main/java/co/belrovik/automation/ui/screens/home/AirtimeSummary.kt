package co.belrovik.automation.ui.screens.home

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.ussd.AirtimeBalanceRefresh
import java.math.RoundingMode
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

/**
 * Shows the cached airtime balance and today's spend for the selected SIM, with amounts masked
 * until the eye button is toggled. A refresh is started through AirtimeBalanceRefresh. Values are
 * always read back from the cache preferences rather than taken from the refresh call, so the
 * screen follows whatever writes those keys.
 */
@Composable
fun AirtimeSummary() {
    val context = LocalContext.current
    // SIM choice comes from one preferences file and balance data from another; both are
    // remembered per Context, so each is fetched once for that context.
    val prefs = remember(context) { context.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE) }
    val cache = remember(context) { context.getSharedPreferences("bingwa_airtime_balance", Context.MODE_PRIVATE) }
    // slot and subscription are read on every recomposition with no listener, so a SIM change made
    // elsewhere shows only when this composable recomposes; -1 means nothing is selected.
    val slot = prefs.getInt("slot", -1)
    val subscription = prefs.getInt("subscription_id", -1)
    // Per-SIM cache key: slot 0 with subscription 3 gives "balance_0_3". The checked-at, samples
    // and drop keys are all built from it by adding a suffix.
    val key = "balance_${slot}_$subscription"
    // Keyed on key, so switching SIM drops the old state and reads the new SIM's cached balance,
    // which is null when nothing is stored.
    var balance by remember(key) { mutableStateOf(cache.getString(key, null)) }
    val kenya = remember { ZoneId.of("Africa/Nairobi") }
    // The current day in the Nairobi zone. Its ISO text is appended to the samples and drop keys,
    // and it keys the remembered spend, so changing it switches to that day's entries.
    var spendDate by remember { mutableStateOf(LocalDate.now(kenya)) }
    // Today's spend is only shown once at least two balance samples exist for the day.
    var observedSpend by remember(key, spendDate) {
        mutableStateOf(
            if (cache.getInt("${key}_samples_$spendDate", 0) >= 2) {
                cache.getString("${key}_drop_$spendDate", "0")
            } else null
        )
    }
    // Only the checked-at key triggers a reload, so that write is the signal that a check
    // finished; balance and spend are then reloaded together. Keyed on cache and key so a SIM
    // change replaces the listener, and onDispose unregisters it so an old listener no longer
    // writes state.
    DisposableEffect(cache, key) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == "${key}_checked_at") {
                balance = cache.getString(key, null)
                val today = LocalDate.now(kenya)
                // When the day has not changed, spendDate keeps its value and the remember block
                // would not re-run, so the spend must be re-read here. After a day change, setting
                // spendDate re-keys that block to the new day's keys instead.
                if (spendDate == today) {
                    observedSpend = if (cache.getInt("${key}_samples_$today", 0) >= 2) {
                        cache.getString("${key}_drop_$today", "0")
                    } else null
                }
                // Always assigned; on a new day this re-keys observedSpend, which then reads the
                // new day's entries.
                spendDate = today
            }
        }
        cache.registerOnSharedPreferenceChangeListener(listener)
        onDispose { cache.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Reads the clock every 30 seconds so that after midnight spendDate moves to the new day and
    // the spend shows "—" until that day has two samples. The loop restarts when key changes and
    // stops when the composable leaves composition.
    LaunchedEffect(key) {
        while (true) {
            spendDate = LocalDate.now(kenya)
            delay(30_000)
        }
    }
    // Amounts start hidden each time this enters composition; only the eye button changes this,
    // and it is not saved.
    var visible by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Refresh runs only if every requested permission was granted; any denial shows a message
    // instead.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.all { it }) {
            refresh(slot, subscription, context, { message = it }, { refreshing = it }, cache, key, kenya, { balance = it }, { spendDate }, { spendDate = it }, { observedSpend = it })
        } else message = "Phone permissions are required to refresh airtime."
    }
    Surface(
        shape = RoundedCornerShape(9.dp),
        tonalElevation = 1.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 2.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The label shows slot + 1, so slot 0 appears as "SIM 1"; without both values
                // selected it reads just "Airtime".
                Text(
                    if (slot >= 0 && subscription >= 0) "Airtime · SIM ${slot + 1}" else "Airtime",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Balance", style = MaterialTheme.typography.labelSmall)
                        // Order matters: a running check wins, then a missing balance shows a dash
                        // even while hidden, and only a stored value is masked.
                        Text(
                            when {
                                refreshing -> "Checking…"
                                balance == null -> "—"
                                !visible -> "••••"
                                else -> formatAirtime(balance)
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Column(Modifier.weight(1f)) {
                        Text("Used today", style = MaterialTheme.typography.labelSmall)
                        Text(
                            when {
                                // Spend has no checking state, so it keeps its last value while a
                                // refresh runs.
                                observedSpend == null -> "—"
                                !visible -> "••••"
                                else -> formatAirtime(observedSpend)
                            },
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            IconButton(onClick = { visible = !visible }, modifier = Modifier.semantics { contentDescription = if (visible) "Hide airtime amounts" else "Show airtime amounts" }) { BalanceEyeIcon(visible) }
            // Asks only for whichever of the two permissions is still missing; when none are
            // missing it refreshes at once. Disabled while refreshing so checks do not overlap.
            IconButton(
                onClick = {
                    val needed = listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
                        .filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                    if (needed.isEmpty()) refresh(slot, subscription, context, { message = it }, { refreshing = it }, cache, key, kenya, { balance = it }, { spendDate }, { spendDate = it }, { observedSpend = it })
                    else permissions.launch(needed.toTypedArray())
                },
                enabled = !refreshing,
                modifier = Modifier.semantics { contentDescription = "Refresh airtime balance" },
            ) { RefreshSymbol() }
        }
        // Holds the missing-SIM notice, the permission notice or the error passed back by the
        // refresh; null hides the line.
        message?.let { Text(it, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(bottom = 5.dp)) }
    }
}
}

/**
 * Takes getters and setters instead of state so the completion callback can update the composable.
 * spendDate is a function so the callback sees the date current when it runs, not when refresh was
 * started.
 */
private fun refresh(slot: Int, subscription: Int, context: Context, setMessage: (String?) -> Unit, setRefreshing: (Boolean) -> Unit, cache: SharedPreferences, key: String, kenya: ZoneId, setBalance: (String?) -> Unit, spendDate: () -> LocalDate, setSpendDate: (LocalDate) -> Unit, setObservedSpend: (String?) -> Unit) {
    // Without a selected SIM nothing starts and refreshing stays false.
    if (slot < 0 || subscription < 0) {
        setMessage("Select a SIM in Profile or Settings.")
        return
    }
    // Clears any earlier message so an old error does not linger during the new check.
    setRefreshing(true)
    setMessage(null)
    // The completion callback reloads the balance and spend from the cache, then clears refreshing
    // and shows the error; a null error clears the message.
    AirtimeBalanceRefresh.refresh(context.applicationContext, slot, subscription) { error ->
        setBalance(cache.getString(key, null))
        val today = LocalDate.now(kenya)
        // Same rule as the listener: re-read spend only if the day is unchanged, because a new
        // spendDate already re-keys the remembered spend.
        if (spendDate() == today) {
            setObservedSpend(
                if (cache.getInt("${key}_samples_$today", 0) >= 2) {
                    cache.getString("${key}_drop_$today", "0")
                } else null
            )
        }
        // Set after the spend check, because reading spendDate() after this would always match
        // today.
        setSpendDate(today)
        setRefreshing(false)
        setMessage(error)
    }
}

/**
 * Parses the text, rounds to two places half-up and adds the KSh prefix, so "12.345" becomes "KSh
 * 12.35"; null or non-numeric text gives a dash.
 */
private fun formatAirtime(value: String?): String = value
    ?.toBigDecimalOrNull()
    ?.setScale(2, RoundingMode.HALF_UP)
    ?.let { "KSh ${it.toPlainString()}" }
    ?: "—"
