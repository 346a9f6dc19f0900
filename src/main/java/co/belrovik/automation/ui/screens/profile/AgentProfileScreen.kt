/*
 * Shows and edits an agent profile made of a name, a phone number and a business name, then places
 * a SIM selection card below it. The name is owned by the caller: it arrives as agentName and is
 * handed back through onAgentNameChange. Phone and business are read from and written to a private
 * SharedPreferences file. Local state switches the card between a read-only summary and an edit
 * form. Saving trims the fields, reports the name, stores the other two and returns to the summary
 * with a confirmation line.
 */
package co.belrovik.automation.ui.screens.profile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun AgentProfileScreen(
    agentName: String,
    onAgentNameChange: (String) -> Unit
) {
    val context = LocalContext.current
    // Keyed on context so the preferences lookup runs once per context rather than on every
    // recomposition.
    val prefs = remember(context) {
        context.getSharedPreferences("bingwa_agent_profile", Context.MODE_PRIVATE)
    }

    // Keyed on agentName, so when the caller supplies a different name the edit buffer resets to
    // it and drops any unsaved typing; for example, a caller change from "Ann" to "Bo" makes the
    // field show "Bo".
    var name by remember(agentName) { mutableStateOf(agentName) }
    // Read only on first composition because remember has no key, so later writes to the same
    // preferences from elsewhere are not picked up here; orEmpty turns a null result into an empty
    // string.
    var phone by remember { mutableStateOf(prefs.getString("phone", "").orEmpty()) }
    var business by remember { mutableStateOf(prefs.getString("business", "").orEmpty()) }
    // Starts in edit mode only when all three values are blank, as on first use; if any one is
    // filled, the summary is shown first.
    var isEditing by remember {
        mutableStateOf(agentName.isBlank() && phone.isBlank() && business.isBlank())
    }
    // Cleared by Edit and by every keystroke, so the confirmation appears only between a save and
    // the next change.
    var showSavedMessage by remember { mutableStateOf(false) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = "Agent profile",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )

                // Hidden while editing, so the only way out of the form is Save.
                if (!isEditing) {
                    TextButton(
                        onClick = {
                            showSavedMessage = false
                            isEditing = true
                        },
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = null,
                            modifier = Modifier.height(14.dp)
                        )
                        Text(" Edit", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            if (showSavedMessage) {
                Text(
                    "Profile saved successfully",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            if (isEditing) {
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        name = it.take(40)
                        showSavedMessage = false
                    },
                    label = {},
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium
                )

                OutlinedTextField(
                    value = phone,
                    onValueChange = {
                        phone = it.filter { char -> char.isDigit() || char == '+' }.take(16)
                        showSavedMessage = false
                    },
                    label = {},
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium
                )

                OutlinedTextField(
                    value = business,
                    onValueChange = {
                        business = it.take(60)
                        showSavedMessage = false
                    },
                    label = {},
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium
                )

                Button(
                    onClick = {
                        val cleanName = name.trim()
                        val cleanPhone = phone.trim()
                        val cleanBusiness = business.trim()

                        onAgentNameChange(cleanName)
                        prefs.edit()
                            .putString("phone", cleanPhone)
                            .putString("business", cleanBusiness)
                            .apply()

                        name = cleanName
                        phone = cleanPhone
                        business = cleanBusiness
                        showSavedMessage = true
                        isEditing = false
                    },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 5.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 40.dp)
                ) {
                    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.height(14.dp))
                    Text(" Save profile", style = MaterialTheme.typography.labelSmall)
                }

                Text(
                    "Saved only on this device",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // A blank name or phone is shown as "Not set", while a blank business omits its
                // row entirely.
                ProfileLine("Name", name.ifBlank { "Not set" })
                ProfileLine("Phone", phone.ifBlank { "Not set" })
                if (business.isNotBlank()) {
                    ProfileLine("Business", business)
                }
                Text(
                    "Stored locally · No login required",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }

    // These are emitted beside the card rather than inside it, so their placement depends on the
    // layout the caller wraps this screen in.
    Spacer(Modifier.height(2.dp))

    SimSelectionCard()

    Card(modifier = Modifier.fillMaxWidth()) {
    }
}

/**
 * Gives each label a fixed 74dp column so values line up across rows; the value takes the
 * remaining width and is cut with an ellipsis after two lines.
 */
@Composable
private fun ProfileLine(label: String, value: String) {
    Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.width(74.dp)
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
    }
}
