/*
 * A Compose settings screen for customer SMS. It has an on/off switch, a picker for the sending
 * SIM, and one collapsible template editor per category, all backed by the preferences that
 * CustomerSms.settings returns. The switch and SIM choice are written back on each change, while
 * template text stays in in-memory drafts until Save is pressed. A permission result bumps a
 * revision counter, which re-runs the permission check and the SIM query. CustomerTemplateFields
 * edits event-keyed templates in a map the caller owns, and inserts tokens from a dropdown menu.
 */
package co.belrovik.automation.ui.screens.other

import android.Manifest
import android.content.pm.PackageManager
import android.telephony.SubscriptionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.messages.CustomerSms

/**
 * Each name is both the card title and the suffix of its preference key "customer_v2_<name>", so
 * renaming an entry stops its saved template from loading.
 */
private val categories = listOf(
    "Success",
    "Failed",
    "Already Recommended",
    "Scheduled",
    "Offer Not Available",
    "System Under Maintenance",
    "New Offer Alerts"
)

/**
 * These tokens already include their braces and are appended to the draft exactly as listed.
 */
private val placeholders = listOf(
    "{phone_number}",
    "{first_name}",
    "{last_name}",
    "{points_awarded}",
    "{points_balance}",
    "{time}",
    "{date}",
    "{state}",
    "{mpesa_code}",
    "{package}"
)

@Composable
fun CustomerSmsSettings() {
    val context = LocalContext.current
    // Keyed on context, so the preferences object is fetched again only when the context changes.
    val prefs = remember(context) { CustomerSms.settings(context) }
    var enabled by remember { mutableStateOf(prefs.getBoolean("enabled", false)) }
    // A value of -1 means no SIM has been chosen, and the header shows "Select SIM" for any
    // negative slot.
    var slot by remember { mutableIntStateOf(prefs.getInt("slot", -1)) }
    var subscription by remember { mutableIntStateOf(prefs.getInt("subscription", -1)) }
    var simExpanded by remember { mutableStateOf(false) }
    // Holds the name of the one open category card, so opening a card closes the previous one;
    // null means every card is collapsed.
    var expanded by remember { mutableStateOf<String?>(null) }
    // The permission callback increments this whatever the user answered, and it keys the two
    // values below so they are recomputed after the dialog closes.
    var revision by remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf("") }
    // Seeded once from preferences, so a missing or null template starts as an empty draft.
    val drafts = remember { mutableStateMapOf<String, String>().apply { categories.forEach { put(it, prefs.getString("customer_v2_$it", "") ?: "") } } }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { revision++ }
    // Both permissions must be granted; if either is missing, the screen shows the request button
    // and an empty SIM list.
    val allowed = remember(revision) { listOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE).all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED } }
    // If the service is null or the query throws, the result is an empty list rather than a crash.
    val sims = remember(allowed, revision) { if (allowed) runCatching { context.getSystemService(SubscriptionManager::class.java)?.activeSubscriptionInfoList ?: emptyList() }.getOrElse { emptyList() } else emptyList() }
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Customer SMS", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium); Switch(enabled, onCheckedChange = { enabled = it; prefs.edit().putBoolean("enabled", it).apply() })
        }
        if (!allowed) TextButton(onClick = { permissions.launch(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)) }) { Text("Allow SMS for user-initiated approved categories only") }
        OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(10.dp)) {
            // Slots are zero-based, so stored slot 0 is shown as "SIM 1".
            Row(Modifier.fillMaxWidth().clickable { simExpanded = !simExpanded }, verticalAlignment = Alignment.CenterVertically) { Text("Sending SIM: ${if (slot < 0) "Select SIM" else "SIM ${slot + 1}"}", Modifier.weight(1f)); Text(if (simExpanded) "▲" else "▼") }
            if (simExpanded) {
                // Saves both the slot and the subscription id, and the radio is checked only when
                // both match the listed SIM.
                sims.forEach { sim -> Row(Modifier.fillMaxWidth().clickable { slot = sim.simSlotIndex; subscription = sim.subscriptionId; prefs.edit().putInt("slot", slot).putInt("subscription", subscription).apply(); simExpanded = false }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) { RadioButton(slot == sim.simSlotIndex && subscription == sim.subscriptionId, null); Text("SIM ${sim.simSlotIndex + 1}") } }
                if (sims.isEmpty()) Text("No active SMS SIM found")
            }
        } }
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            categories.forEach { category -> OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(10.dp)) {
                Row(Modifier.fillMaxWidth().clickable { expanded = if (expanded == category) null else category }, verticalAlignment = Alignment.CenterVertically) { Text(category, Modifier.weight(1f)); Text(if (expanded == category) "▲" else "▼") }
                if (expanded == category) {
                    Spacer(Modifier.height(8.dp))
                    // Input is cut to 1000 characters, so a 1200-character paste keeps only the
                    // first 1000.
                    OutlinedTextField(value = drafts[category] ?: "", onValueChange = { drafts[category] = it.take(1000) }, modifier = Modifier.fillMaxWidth(), label = { Text("Message") }, maxLines = 5, minLines = 3)
                    Spacer(Modifier.height(8.dp))
                    // A token is appended only if the draft length plus the token length plus 2 is
                    // at most 1000. For example, a 982-character draft accepts "{points_awarded}"
                    // (16 characters), but a 983-character draft does not.
                    androidx.compose.foundation.lazy.LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { items(placeholders) { token -> OutlinedButton(onClick = { val value = drafts[category].orEmpty(); if (value.length + token.length + 2 <= 1000) drafts[category] = value + token }) { Text(token) } } }
                    Spacer(Modifier.height(8.dp))
                    // commit writes synchronously before the next card opens. After the last
                    // category, getOrNull returns null and every card collapses.
                    Button(onClick = { prefs.edit().putString("customer_v2_$category", drafts[category].orEmpty()).commit(); expanded = categories.getOrNull(categories.indexOf(category) + 1) }) { Text("Save") }
                }
            } } }
        }
    }
}

/**
 * Shows a text field and a placeholder menu for each editable event, writing straight into the
 * caller's map, so the caller decides when to persist it.
 */
@Composable
fun CustomerTemplateFields(drafts: MutableMap<CustomerSms.Event, String>) {
    CustomerSms.editableEvents.forEach { event ->
        var tokenMenu by remember(event) { mutableStateOf(false) }
        OutlinedTextField(
            value = drafts[event].orEmpty(),
            onValueChange = { drafts[event] = it.take(1000) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (event == CustomerSms.Event.SUCCESS) "Success" else if (event == CustomerSms.Event.FAILED) "Failed" else event.label) },
            maxLines = 3
        )
        Box {
            TextButton(onClick = { tokenMenu = true }) { Text("Insert placeholder") }
            // The menu closes after any pick, including one rejected by the length check.
            DropdownMenu(expanded = tokenMenu, onDismissRequest = { tokenMenu = false }) {
                // These tokens are wrapped in braces when inserted, so the +2 counts the braces.
                // For example, a 990-character draft plus "date" becomes 996 characters.
                CustomerSms.placeholderTokens.forEach { token ->
                    DropdownMenuItem(
                        text = { Text("{$token}") },
                        onClick = {
                            val value = drafts[event].orEmpty()
                            if (value.length + token.length + 2 <= 1000) drafts[event] = "$value{$token}"
                            tokenMenu = false
                        }
                    )
                }
            }
        }
    }
}
