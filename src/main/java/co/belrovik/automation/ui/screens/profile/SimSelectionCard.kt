/*
 * A card that lets the user pick which active SIM subscription is used for execution, and keeps
 * the choice in private shared preferences on the device. It checks READ_PHONE_STATE, can request
 * it through a launcher, and lists active subscriptions only once the permission is granted. A
 * saved choice counts as selected only if its subscription id, slot and carrier name all match a
 * current SIM. Picking a SIM writes all three values and then calls MpesaAutomation.resume.
 */
package co.belrovik.automation.ui.screens.profile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import co.belrovik.automation.engine.messages.MpesaAutomation

@Composable
fun SimSelectionCard() {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE) }
    // Read once on first composition. After that it changes only through the launcher callback,
    // not when the setting is changed outside the app.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Used only as a key for the SIM list below. Incrementing it forces the active subscriptions
    // to be queried again.
    var refreshCounter by remember { mutableIntStateOf(0) }
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) {
        hasPermission = it
        // The counter is bumped even if the grant result equals the old value, so the list is
        // always re-read after the dialog.
        refreshCounter++
    }
    // Recomputed whenever either key changes. Without the permission, or if the system throws
    // SecurityException, the list is empty instead of failing.
    val sims = remember(hasPermission, refreshCounter) {
        if (!hasPermission) {
            emptyList<SubscriptionInfo>()
        } else {
            try {
                val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
                // The platform may return null here, and orEmpty turns that into an empty list.
                subscriptionManager.activeSubscriptionInfoList.orEmpty()
            } catch (_: SecurityException) {
                emptyList()
            }
        }
    }

    // -1 is the marker for nothing ever saved. This state is loaded from preferences only once;
    // after that it is updated by the radio button.
    var selectedId by remember { mutableIntStateOf(prefs.getInt("subscription_id", -1)) }
    // Slot and carrier are read from preferences on every recomposition, so they reflect the
    // latest saved selection.
    val savedSlot = prefs.getInt("slot", -1)
    val savedCarrier = prefs.getString("carrier", "") ?: ""
    // All three values must match. For example, saved id 3, slot 0 and carrier "X" against a SIM
    // with id 3 now in slot 1 gives null, which shows the warning below.
    val selectedSim = sims.firstOrNull {
        it.subscriptionId == selectedId && it.simSlotIndex == savedSlot && it.carrierName.toString() == savedCarrier
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("SIM card configuration", style = MaterialTheme.typography.titleLarge)
            Text(
                "Choose the SIM to use for future execution. Selection stays on this phone.",
                style = MaterialTheme.typography.bodySmall,
            )
            if (!hasPermission) {
                Text("Phone permission is needed to list active SIM cards.")
                OutlinedButton(onClick = { permissionLauncher.launch(Manifest.permission.READ_PHONE_STATE) }) { Text("Grant") }
            } else {
                OutlinedButton(onClick = { refreshCounter++ }) { Text("Refresh") }
                if (sims.isEmpty()) {
                    Text("No active SIMs detected. Check SIM installation and phone permissions.")
                }
                // Sorting by slot only affects display order. Matching is done above on the
                // unsorted list.
                sims.sortedBy { it.simSlotIndex }.forEach { sim ->
                    val carrier = sim.carrierName?.toString().orEmpty().ifBlank { "Unknown carrier" }
                    // Compares against the fully matched SIM, not selectedId, so a stale id never
                    // marks a row as selected.
                    val isSelected = selectedSim?.subscriptionId == sim.subscriptionId
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The carrier is stored with the same toString used in the match above, so
                        // the saved values match this SIM on the next composition. Preferences are
                        // written with apply, which saves asynchronously, before resume is called.
                        RadioButton(
                            selected = isSelected,
                            onClick = {
                                selectedId = sim.subscriptionId
                                prefs.edit()
                                    .putInt("subscription_id", sim.subscriptionId)
                                    .putInt("slot", sim.simSlotIndex)
                                    .putString("carrier", sim.carrierName.toString())
                                    .apply()
                                // Resume automation after saving the selection
                                MpesaAutomation.resume(context)
                            },
                        )
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // Slot indexes start at zero, so index 0 is shown as "SIM 1".
                            Text("SIM ${sim.simSlotIndex + 1} - $carrier")
                            Text(
                                if (isSelected) "Selected execution SIM" else "Tap to select",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // An id was saved, but no current SIM matches all three saved values.
                if (selectedSim == null && selectedId != -1) {
                    Text(
                        "Previously selected SIM is unavailable or has changed. Please select again.",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Shown only when no subscription id has ever been stored.
                if (selectedSim == null && selectedId == -1) {
                    Text("No execution SIM selected yet.")
                }
            }
            Text(
                "Changing this preference does not change the Android default SIM or start transactions.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
