/*
 * Drives the device's link to the online portal and edits its web shop. Every network step goes
 * through `act`, which runs one suspend action at a time on the IO dispatcher and turns failures
 * into the notice line. Helper calls receive the `MutableState` holders for link, shop and notice
 * so they can update the screen. The shop overview in `shop` feeds `draft`, the editable copy that
 * Save shop sends. Unpaired, the screen shows pairing or account creation. Paired, it shows sync,
 * the shop editor, the link and the payment verification sections.
 */
package co.belrovik.automation.ui.screens.portal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.portal.OnlinePortal
import co.belrovik.automation.engine.portal.hasLink
import co.belrovik.automation.engine.portal.loadShop
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Online Portal page. Unpaired, it pairs this phone with the portal's sign-in code or creates an
 * agent account and pairs in one step. Paired, it sends snapshots, stops sync, and edits the web shop:
 * its details, the offers it sells, its public link and the verification of its payment SMS. The
 * notice line shows each action's result or error.
 */
@Composable
fun OnlinePortalScreen() {
    // The application context, not the activity, is what the portal calls receive while running on
    // the IO dispatcher.
    val app = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // These are kept as holder objects rather than delegates because the helper calls below
    // receive them and set `.value` themselves.
    val linked = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf<String?>(null) }
    val shop = remember { mutableStateOf<OnlinePortal.ShopOverview?>(null) }
    val creatingAccount = remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The editable copy of the shop settings. It is reset from `shop` whenever the overview
    // changes.
    var draft by remember { mutableStateOf(OnlinePortal.ShopSettings()) }
    var busy by remember { mutableStateOf(false) }

    // One action at a time, off the main thread, since the portal calls block on the network. An
    // error leaves the state as the action left it and becomes the notice.
    fun act(action: suspend () -> Unit) {
        // A second tap while an action runs is ignored, in addition to the buttons being disabled.
        if (busy) return
        busy = true
        // This scope belongs to the composition, so leaving the screen cancels a running action.
        scope.launch {
            try {
                withContext(Dispatchers.IO) { action() }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // A failure without a message falls back to the generic text.
                notice.value = error.message ?: "The portal request failed."
            } finally {
                // `busy` is cleared in `finally`, so success, failure and cancellation all
                // re-enable the buttons.
                busy = false
            }
        }
    }

    // Runs once when the screen enters composition. A linked phone then loads its shop through
    // `act`, which marks the screen busy.
    LaunchedEffect(Unit) {
        linked.value = hasLink(app)
        if (linked.value) act { loadShopOverview(app, shop) }
    }
    // The editor starts from the saved shop, or from a new one served by this phone.
    LaunchedEffect(shop.value) {
        // A null overview leaves the draft unchanged. A new overview with no saved shop gives
        // fresh settings served by this phone's `deviceId`. A reload that yields a different
        // overview replaces unsaved edits.
        shop.value?.let { draft = it.shop ?: OnlinePortal.ShopSettings(deviceId = it.deviceId) }
    }

    notice.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    if (!linked.value) {
        PortalSection(PortalSymbol.Sync, "Pair this phone") {
            Text("Enter the sign-in code shown in the portal.", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = code.value,
                onValueChange = { value -> code.value = value.filter(Char::isLetterOrDigit).uppercase().take(8) },
                label = { Text("Sign-in code") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = {
                    act {
                        // If pairing throws, the shop load after it is skipped and the error
                        // becomes the notice.
                        pairDevice(app, code, linked, notice)
                        // Pairing has just sent the first snapshot.
                        shop.value = loadShop(app, false)
                    }
                },
                enabled = !busy && code.value.length == 8,
            ) { Text("Pair") }
            if (!creatingAccount.value) {
                TextButton(onClick = { creatingAccount.value = true }) { Text("Create an account instead") }
            }
        }
        if (creatingAccount.value) {
            PortalSection(PortalSymbol.Sync, "Create an agent account") {
                // Name, email and phone are capped at 80, 120 and 16 characters. The password has
                // no cap.
                OutlinedTextField(name, { name = it.take(80) }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
                OutlinedTextField(
                    email, { email = it.take(120) }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                OutlinedTextField(
                    phone, { phone = it.take(16) }, Modifier.fillMaxWidth(), label = { Text("Phone") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                OutlinedTextField(
                    password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { act { registerAgentAndPair(app, name, email, phone, password, linked, creatingAccount, shop, notice) } },
                        enabled = !busy && name.isNotBlank() && email.isNotBlank() && password.isNotEmpty(),
                    ) { Text("Create account and pair") }
                    TextButton(onClick = { creatingAccount.value = false }) { Text("Cancel") }
                }
            }
        }
    } else {
        PortalSection(PortalSymbol.Sync, "Sync") {
            Text("This phone sends its transactions, payments, balance and offers to the portal.", style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { act { syncSnapshot(app, notice) } }, enabled = !busy) { Text("Send snapshot") }
                OutlinedButton(
                    onClick = {
                        act {
                            stopSync(app, linked, notice)
                            // The shop is cleared only when `stopSync` returns, so a failed stop
                            // keeps the shop sections.
                            shop.value = null
                        }
                    },
                    enabled = !busy,
                ) { Text("Stop sync") }
            }
        }
        PortalSection(PortalSymbol.Shop, "Web shop") {
            // The editor fields appear only once an overview is loaded, since the draft is seeded
            // from it.
            shop.value?.let { overview ->
                OutlinedTextField(draft.name, { draft = draft.copy(name = it.take(80)) }, Modifier.fillMaxWidth(), label = { Text("Shop name") }, singleLine = true)
                OutlinedTextField(draft.slug, { draft = draft.copy(slug = it.take(40)) }, Modifier.fillMaxWidth(), label = { Text("Link name") }, singleLine = true)
                // The till number is kept to at most ten digits.
                OutlinedTextField(
                    draft.till, { draft = draft.copy(till = it.filter(Char::isDigit).take(10)) }, Modifier.fillMaxWidth(),
                    label = { Text("Till number") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                OutlinedTextField(draft.contact, { draft = draft.copy(contact = it.take(40)) }, Modifier.fillMaxWidth(), label = { Text("Contact") }, singleLine = true)
                Text("Phone that serves the orders", style = MaterialTheme.typography.labelMedium)
                overview.devices.forEach { device ->
                    Row(
                        Modifier.fillMaxWidth().selectable(draft.deviceId == device.id, role = Role.RadioButton) {
                            draft = draft.copy(deviceId = device.id)
                        },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = draft.deviceId == device.id, onClick = null)
                        // Marks the device whose id matches the overview's own `deviceId`.
                        val self = if (device.id == overview.deviceId) " (this phone)" else ""
                        Text("${device.name}$self · ${device.offerCount} offers", Modifier.padding(start = 8.dp))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    (0..1).forEach { slot ->
                        FilterChip(draft.sim == slot, { draft = draft.copy(sim = slot) }, { Text("SIM ${slot + 1}") })
                    }
                }
                // The row handles the toggle, so the `Switch` inside takes no callback of its own.
                Row(
                    Modifier.toggleable(draft.published, role = Role.Switch) { draft = draft.copy(published = it) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Switch(draft.published, onCheckedChange = null)
                    Text("Published", Modifier.padding(start = 8.dp))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (shop.value != null) {
                    // Sends the draft as it stands at click time. The helper also gets `shop` to
                    // update the overview.
                    Button(onClick = { act { saveShop(app, draft, shop, notice) } }, enabled = !busy) { Text("Save shop") }
                }
                // Shown whenever the phone is linked, so it can also load an overview that failed
                // or isn't loaded yet.
                OutlinedButton(onClick = { act { fetchShop(app, shop, notice) } }, enabled = !busy) { Text("Sync offers") }
            }
        }
        shop.value?.let { overview ->
            val link = overview.publicLink()
            // Without a public link, the portal's general shop address is shown and opened
            // instead, and the title changes to match.
            val address = link ?: OnlinePortal.myShopAddress
            PortalSection(PortalSymbol.Web, if (link != null) "Public link" else "Shop on the portal") {
                Text(address)
                TextButton(
                    onClick = {
                        runCatching { uriHandler.openUri(address) }.onFailure { notice.value = "No app on this phone opens web links." }
                    },
                ) { Text("Open") }
            }
            // Shown only when the overview reports checkout as enabled.
            if (overview.checkoutEnabled) {
                PortalSection(PortalSymbol.Sms, "Website payments") {
                    Text("Let this phone verify the M-PESA SMS of website checkouts.", style = MaterialTheme.typography.bodySmall)
                    Button(onClick = { act { enableShopPayments(app, notice) } }, enabled = !busy) { Text("Verify website payments") }
                }
            }
        }
    }
}

/**
 * Wraps content in a full-width card with an icon-and-title header. Its children are spaced 8dp
 * apart in a column.
 */
@Composable
private fun PortalSection(symbol: PortalSymbol, title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    when (symbol) {
                        PortalSymbol.Shop -> Icons.Default.Storefront
                        PortalSymbol.Web -> Icons.Default.Public
                        PortalSymbol.Sms -> Icons.Default.Sms
                        PortalSymbol.Sync -> Icons.Default.Sync
                    },
                    contentDescription = null,
                )
                Text(title, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            }
            content()
        }
    }
}
