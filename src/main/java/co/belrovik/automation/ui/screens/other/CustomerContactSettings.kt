/*
 * Shows a settings panel for saving customer contacts automatically. It loads the stored settings
 * once from AutoSaveCustomerContacts and keeps edits in local Compose state until the save button
 * writes them back. Two activity-result launchers feed that state: one asks for permission to read
 * and write contacts, and the other opens the system account chooser limited to "com.google"
 * accounts. Permission and account are checked only when the switch is on, so a disabled setting
 * saves without either.
 */
package co.belrovik.automation.ui.screens.other

import android.Manifest
import android.accounts.AccountManager
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.messages.AutoSaveCustomerContacts

@Composable
fun CustomerContactSettings() {
    val context = LocalContext.current
    // Keyed on context, so stored settings reload only if context changes; the state below is not
    // keyed and keeps its edits even then.
    val initial = remember(context) { AutoSaveCustomerContacts.settings(context) }
    var enabled by remember { mutableStateOf(initial.enabled) }
    var account by remember { mutableStateOf(initial.account) }
    var prefix by remember { mutableStateOf(initial.prefix) }
    var feedback by remember { mutableStateOf("") }
    var hasPermission by remember { mutableStateOf(AutoSaveCustomerContacts.hasPermissions(context)) }

    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The grant map passed to the callback is ignored; permission is checked again so this
        // state matches what hasPermissions reports elsewhere.
        hasPermission = AutoSaveCustomerContacts.hasPermissions(context)
        feedback = if (hasPermission) "Contacts access granted" else "Allow contacts access to enable automatic saving"
    }
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK &&
            result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE) == "com.google"
        ) {
            // Only an OK result whose account type is "com.google" gets here; a cancelled or other
            // result leaves account and feedback unchanged.
            result.data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)?.let { account = it }
            feedback = ""
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = enabled, onCheckedChange = { enabled = it })
            Text("Save contacts after a confirmed purchase")
        }
        Text(
            text = if (account.isBlank()) "No Google account selected" else account,
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedButton(onClick = {
            try {
                // Only the allowed account types are given; every other chooser argument is null.
                picker.launch(
                    AccountManager.newChooseAccountIntent(
                        null, null, arrayOf("com.google"), null, null, null, null
                    )
                )
            } catch (_: Throwable) {
                // If no activity can handle the intent, the failure becomes feedback text instead
                // of an uncaught exception.
                feedback = "Could not open the Google account picker"
            }
        }) {
            Text(if (account.isBlank()) "Choose Google account" else "Change Google account")
        }
        // Input is cut to its first 40 characters, so a pasted 50-character name keeps 40.
        OutlinedTextField(
            value = prefix,
            onValueChange = { prefix = it.take(40) },
            label = { Text("Contact name prefix") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // hasPermission changes only at first composition or in the permission callback, so
        // permission granted elsewhere shows up only after one of those.
        if (!hasPermission) {
            OutlinedButton(onClick = {
                permissions.launch(
                    arrayOf(
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                    )
                )
            }) {
                Text("Allow contacts access")
            }
        }
        Button(onClick = {
            feedback = when {
                // Branches run in order: permission, then account, then save. For example, with
                // the switch off and no permission, save is called directly, and its Boolean
                // result picks the message.
                enabled && !AutoSaveCustomerContacts.hasPermissions(context) ->
                    "Allow contacts access first"
                enabled && !AutoSaveCustomerContacts.hasAccount(context, account) ->
                    "Choose a Google account"
                AutoSaveCustomerContacts.save(
                    context,
                    AutoSaveCustomerContacts.Settings(enabled, account, prefix)
                ) -> "Customer contact settings saved"
                else -> "Could not save contact settings"
            }
        }) {
            Text("Save customer contact settings")
        }
        if (feedback.isNotBlank()) {
            Text(text = feedback, style = MaterialTheme.typography.bodySmall)
        }
        // Read on every recomposition without remember, so a new result appears only when
        // something else recomposes this panel.
        val lastResult = AutoSaveCustomerContacts.lastResult(context)
        if (lastResult != null) {
            Text(text = lastResult, style = MaterialTheme.typography.bodySmall)
        }
    }
}
