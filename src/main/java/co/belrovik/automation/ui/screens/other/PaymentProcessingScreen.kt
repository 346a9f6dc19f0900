/*
 * Builds a Compose screen that edits a PaymentProcessingSettings object: four switches for payment
 * channels and customer-number handling, plus a searchable list of blocked customers with an add
 * dialog. Each control writes to the settings object first and then copies the new value into
 * local Compose state, so the UI shows what was stored. The block list is never edited locally.
 * After every add or remove it is reloaded from settings.entries(). Switch rows go through the
 * stateless ProcessingToggle helper, which leaves the checked value to this screen.
 */
package co.belrovik.automation.ui.screens.other

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.messages.PaymentChannel
import co.belrovik.automation.engine.messages.PaymentProcessingSettings

@Composable
fun PaymentProcessingScreen() {
    val context = LocalContext.current
    // The settings object is remembered per context. A new context creates a new instance, and the
    // remember(settings) keys below then re-read every value from it.
    val settings = remember(context) { PaymentProcessingSettings(context) }
    // These initial values are read once per settings instance. Later changes arrive only through
    // the toggle callbacks, which update both the store and this state.
    var personal by remember(settings) { mutableStateOf(settings.allows(PaymentChannel.PERSONAL)) }
    var merchant by remember(settings) { mutableStateOf(settings.allows(PaymentChannel.MERCHANT)) }
    var unmask by remember(settings) { mutableStateOf(settings.unmask) }
    var learn by remember(settings) { mutableStateOf(settings.learnContacts) }
    var entries by remember(settings) { mutableStateOf(settings.entries()) }
    // Neither query nor adding is keyed on settings, so both keep their values when the settings
    // instance changes.
    var query by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }

    Text("Payment sources", style = MaterialTheme.typography.titleMedium)
    ProcessingToggle("Personal M-PESA", personal) {
        // The store is written before the state. If setAllowed throws, the next line is skipped
        // and the switch keeps its old position.
        settings.setAllowed(PaymentChannel.PERSONAL, it)
        personal = it
    }
    ProcessingToggle("Merchant M-PESA", merchant) {
        settings.setAllowed(PaymentChannel.MERCHANT, it)
        merchant = it
    }

    Text("Customer numbers", style = MaterialTheme.typography.titleMedium)
    ProcessingToggle("Resolve masked numbers", unmask) {
        settings.unmask = it
        unmask = it
    }
    ProcessingToggle("Save numbers in client history", learn) {
        settings.learnContacts = it
        learn = it
    }

    HorizontalDivider()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Blocked customers",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium
        )
        TextButton(
            onClick = { adding = true }
        ) { Text("Add") }
    }
    Text(
        "Payments remain in Messages for review. Automatic delivery is blocked.",
        style = MaterialTheme.typography.bodySmall
    )

    // The search field appears only while entries exist. Its query is kept when hidden, so entries
    // added later are still filtered by any old text.
    if (entries.isEmpty()) {
        Text("No blocked customers.", style = MaterialTheme.typography.bodySmall)
    } else {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Search") },
            singleLine = true
        )
        // The filter is recomputed on each recomposition and matches the label or the reason,
        // ignoring case. An empty query matches everything because contains("") is true. For
        // example, "kam" matches the label "Kamau".
        val filtered = entries.filter {
            it.label.contains(query, ignoreCase = true) ||
                it.reason.contains(query, ignoreCase = true)
        }
        filtered.forEach { block ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(block.label)
                    if (block.reason.isNotBlank()) {
                        Text(block.reason, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // After removal the list is re-read from settings, so the rows show whatever the
                // store now holds.
                TextButton(
                    onClick = {
                        settings.remove(block)
                        entries = settings.entries()
                    }
                ) { Text("Remove") }
            }
        }
    }

    if (adding) {
        // This state is created inside if (adding). It is dropped when the dialog closes, so each
        // opening starts with empty fields and no error.
        var label by remember { mutableStateOf("") }
        var reason by remember { mutableStateOf("") }
        var error by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = {
                TextButton(
                    enabled = label.isNotBlank(),
                    onClick = {
                        if (settings.add(label, reason)) {
                            entries = settings.entries()
                            adding = false
                        } else {
                            error = true
                        }
                    }
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { adding = false }) { Text("Cancel") }
            },
            title = { Text("Block customer") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = label,
                        onValueChange = {
                            label = it
                            error = false
                        },
                        label = { Text("Name, 07…, 01…, or +254…") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it },
                        label = { Text("Reason (optional)") }
                    )
                    if (error) {
                        Text(
                            "Enter a full name or a valid Kenyan mobile number.",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        )
    }
}

@Composable
private fun ProcessingToggle(label: String, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = enabled, onCheckedChange = onChange)
    }
}
