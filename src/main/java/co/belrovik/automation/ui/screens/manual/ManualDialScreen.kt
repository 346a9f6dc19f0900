/*
 * Shows a dialog where an operator picks an active offer, enters a customer number and a SIM slot,
 * confirms, and then has executeSelectedOffer carry out the purchase. The screen keeps all input
 * in remembered Compose state and derives one blocker message that enables or disables Execute.
 * executeSelectedOffer checks those conditions again, along with journal durability, phone
 * permissions and SIM readiness, and then submits to the queue. Accepted ADVANCED offers go
 * through AdvancedUssdDialBridge, and all others are preflighted and dispatched through
 * ExecutionCoordinator. Results return to the screen only through the setExecuting and
 * setUserMessage lambdas, and several failure branches call cancelQueued on the new transaction
 * id.
 */
package co.belrovik.automation.ui.screens.manual

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import co.belrovik.automation.engine.execution.ExecutionCoordinator
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.PreparedExecutionQueue
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferDefinition
import co.belrovik.automation.engine.offers.OfferMode
import co.belrovik.automation.engine.ussd.AdvancedUssdDialBridge
import co.belrovik.automation.engine.ussd.AndroidUssdTransport
import kotlinx.coroutines.delay

/**
 * onDismiss is reached from the Close button and from dismissing the dialog, and both are blocked
 * while executing. onRequestSent is only passed on to executeSelectedOffer.
 */
@Composable
fun ManualDialScreen(onDismiss: () -> Unit, onRequestSent: () -> Unit) {
    val context = LocalContext.current
    // Each of these is keyed on context or queue, so it is built once and reused across
    // recompositions. The coordinator is rebuilt only if the registry hands back a different
    // queue, and the transport gets the application context rather than the composition's context.
    val catalogStore = remember(context) { OfferCatalogStore(context) }
    val queue = remember(context) { ExecutionQueueRegistry.get(context) }
    val coordinator = remember(queue) { ExecutionCoordinator(queue) }
    val transport = remember(context) { AndroidUssdTransport(context.applicationContext) }

    // refreshToken is the key of the offers remember below, so incrementing it is the only way the
    // catalog is read again.
    var refreshToken by remember { mutableIntStateOf(0) }
    var transactionRevision by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so it starts once when the dialog enters composition and is cancelled when it
    // leaves. Until then it bumps transactionRevision every 1,500 ms.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_500)
            transactionRevision += 1
        }
    }
    // Keeps only active offers and sorts them by category name, then by offer name. Two offers in
    // the same category therefore appear alphabetically by name.
    val offers = remember(refreshToken) {
        catalogStore.all()
            .filter(OfferDefinition::active)
            .sortedWith(compareBy({ it.category.name }, { it.name }))
    }

    var selectedId by remember { mutableStateOf<String?>(null) }
    var phoneInput by remember { mutableStateOf("") }
    // Seed the SIM selector from the saved SIM preference; tapping a SIM chip
    // overrides it.
    val profileSlot = remember(context) {
        // A missing key yields 0, and coerceIn clamps any stored value into the two chip slots, so
        // a stored 3 becomes 1 and a stored -1 becomes 0.
        context.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE)
            .getInt("slot", 0)
            .coerceIn(0, 1)
    }
    var selectedSimSlot by remember { mutableIntStateOf(profileSlot) }
    // Once true, selecting an offer no longer resets selectedSimSlot to profileSlot. It stays true
    // for the life of the dialog.
    var simChosenManually by remember { mutableStateOf(false) }
    // The value must equal one of the chip labels. Any other string matches no offer, so the list
    // would be empty.
    var categoryFilter by remember { mutableStateOf("All") }
    var userMessage by remember { mutableStateOf("") }
    var executing by remember { mutableStateOf(false) }
    var confirmingExecution by remember { mutableStateOf(false) }

    // Quick and Global split offers on whether the category name contains "quick" in any case.
    // Every offer falls into exactly one of the two, and All shows the union.
    val filteredOffers = offers.filter { offer ->
        when (categoryFilter) {
            "All" -> true
            "Quick" -> offer.category.name.contains("QUICK", ignoreCase = true)
            "Global" -> !offer.category.name.contains("QUICK", ignoreCase = true)
            else -> false
        }
    }
    // The lookup runs over offers rather than filteredOffers, so switching the category chip keeps
    // a selection that is now hidden. The selection becomes null only if a Refresh drops that
    // offer.
    val selectedOffer = offers.firstOrNull { it.id == selectedId }
    // Only spaces are stripped. "0712 345 678" becomes "0712345678", which matches, but
    // "0712-345-678" fails because hyphens stay.
    val phone = phoneInput.replace(" ", "")
    // Three forms are accepted: ten digits starting 07 or 01, twelve digits starting 2547 or 2541,
    // or the same twelve digits with a leading plus sign.
    val phoneValid = phone.matches(Regex("^(0[17][0-9]{8}|254[17][0-9]{8}|\\+254[17][0-9]{8})$"))
    // The first matching case wins, so while executing the wait text hides the other reasons. A
    // null result is what enables Execute.
    val executionBlocker = when {
        executing -> "Preparing or contacting carrier. Please wait."
        selectedOffer == null -> "Select an offer to enable Execute."
        !phoneValid -> "Enter a valid customer number (07XXXXXXXX or 01XXXXXXXX)."
        else -> null
    }

    // The grant result only updates the message and never retries the purchase, so the user has to
    // tap Execute again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        userMessage = if (grants.values.all { it }) {
            "Phone permissions granted. Tap Execute again."
        } else {
            "Phone permissions denied. No USSD sent."
        }
    }

    Dialog(
        onDismissRequest = { if (!executing) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The card takes 90% of the dialog width, capped at 360 dp, and imePadding keeps it above
        // the soft keyboard.
        Surface(
            modifier = Modifier
                .widthIn(max = 360.dp)
                .fillMaxWidth(0.9f)
                .imePadding(),
            shape = RoundedCornerShape(22.dp),
            tonalElevation = 8.dp,
        ) {
            // The column is capped at 540 dp and scrolls on its own, so the whole form stays
            // reachable on short screens.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 540.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(text = "Quick Dial", style = MaterialTheme.typography.titleMedium)
                    TextButton(onClick = onDismiss, enabled = !executing) { Text("Close") }
                }
                OutlinedTextField(
                    value = phoneInput,
                    onValueChange = { phoneInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !executing,
                    label = { Text("Customer number") },
                    placeholder = { Text("07XXXXXXXX") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tapping a SIM chip records the choice as manual, so later offer taps keep
                    // this slot.
                    FilterChip(
                        selected = selectedSimSlot == 0,
                        onClick = { selectedSimSlot = 0; simChosenManually = true },
                        label = { Text("SIM 1") },
                        enabled = !executing,
                    )
                    FilterChip(
                        selected = selectedSimSlot == 1,
                        onClick = { selectedSimSlot = 1; simChosenManually = true },
                        label = { Text("SIM 2") },
                        enabled = !executing,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    listOf("All", "Quick", "Global").forEach { category ->
                        FilterChip(
                            selected = categoryFilter == category,
                            onClick = { categoryFilter = category },
                            label = { Text(category) },
                            enabled = !executing,
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = "Offers (${filteredOffers.size})",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Refresh bumps refreshToken, which rereads the catalog, and also bumps
                    // transactionRevision.
                    TextButton(
                        onClick = {
                            refreshToken += 1
                            transactionRevision += 1
                        },
                        enabled = !executing,
                    ) { Text("Refresh") }
                }
                // This checks the unfiltered list, so a category filter that matches nothing shows
                // an empty list without this hint.
                if (offers.isEmpty()) {
                    Text("Import offers from the Offers screen first.")
                }
                // The max height bounds this vertically scrolling list inside the scrolling
                // column. Compose rejects a lazy list measured with unbounded height in a
                // same-direction scroll parent.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 60.dp, max = 150.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Offer ids are the item keys, so they must be unique, because a LazyColumn
                    // throws on duplicate keys. Picking an offer resets the SIM to profileSlot
                    // unless a SIM chip was tapped earlier.
                    items(items = filteredOffers, key = OfferDefinition::id) { offer ->
                        FilterChip(
                            selected = selectedId == offer.id,
                            onClick = {
                                selectedId = offer.id
                                if (!simChosenManually) selectedSimSlot = profileSlot
                            },
                            label = { Text("${offer.name} - KES ${offer.priceKes}") },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !executing,
                        )
                    }
                }
                if (selectedOffer != null) {
                    Text(
                        text = "${selectedOffer.name} - KES ${selectedOffer.priceKes}",
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                // Execute only opens the confirmation dialog, and the purchase starts from its
                // Confirm button.
                Button(
                    onClick = { confirmingExecution = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = executionBlocker == null,
                ) { Text(text = if (executing) "Contacting carrier..." else "Execute") }
                // The user message and the blocker text can both show at once, with the message
                // first.
                if (userMessage.isNotBlank()) {
                    Text(
                        text = userMessage,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (executionBlocker != null) {
                    Text(
                        text = executionBlocker,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }

    // The price falls back to 0 and the name to empty if the selection went null, and the SIM is
    // shown 1-based. Confirm passes the current state values to executeSelectedOffer, which checks
    // them again.
    if (confirmingExecution) {
        AlertDialog(
            onDismissRequest = { confirmingExecution = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmingExecution = false
                        executeSelectedOffer(
                            executing = executing,
                            selectedOffer = selectedOffer,
                            phoneValid = phoneValid,
                            queue = queue,
                            permissionLauncher = permissionLauncher,
                            transport = transport,
                            context = context,
                            onRequestSent = onRequestSent,
                            coordinator = coordinator,
                            setExecuting = { executing = it },
                            setUserMessage = { userMessage = it },
                            selectedSimSlot = selectedSimSlot,
                            phoneInput = phoneInput,
                        )
                    },
                ) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { confirmingExecution = false }) { Text("Cancel") }
            },
            title = { Text("Confirm purchase") },
            text = {
                Text(
                    "${selectedOffer?.name.orEmpty()} · KES ${selectedOffer?.priceKes ?: 0}\n" +
                        "$phoneInput · SIM ${selectedSimSlot + 1}",
                )
            },
        )
    }
}

/**
 * Runs the guards in a fixed order: re-entry, offer, phone, journal durability, permissions, then
 * SIM. Each failing guard sets a message and returns before anything is queued. All UI changes go
 * through the setExecuting and setUserMessage lambdas.
 */
internal fun executeSelectedOffer(
    executing: Boolean,
    selectedOffer: OfferDefinition?,
    phoneValid: Boolean,
    queue: PreparedExecutionQueue,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    transport: AndroidUssdTransport,
    context: Context,
    onRequestSent: () -> Unit,
    coordinator: ExecutionCoordinator,
    setExecuting: (Boolean) -> Unit,
    setUserMessage: (String) -> Unit,
    selectedSimSlot: Int,
    phoneInput: String,
) {
    // Returns silently when a run is already in progress, so a second Confirm cannot submit twice.
    if (executing) return
    if (selectedOffer == null) {
        setUserMessage("Select an offer.")
        return
    }
    if (!phoneValid) {
        setUserMessage("Enter a valid customer number.")
        return
    }
    // A non-durable queue stops the run before any permission prompt or SIM check.
    if (!queue.isDurable) {
        setUserMessage("Transaction journal unavailable. Nothing sent.")
        return
    }

    // Only the permissions not yet granted are requested. The answer is handled by the screen's
    // launcher callback, and this call returns without sending.
    val missingPermissions = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
    ).filter { permission ->
        ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
    }
    if (missingPermissions.isNotEmpty()) {
        setUserMessage("Grant phone permissions, then tap Execute again.")
        permissionLauncher.launch(missingPermissions.toTypedArray())
        return
    }

    // Any result other than Ready stops here. An Error shows its reason, and any other result
    // shows the generic text.
    val simCheck = transport.resolveSimSlot(selectedSimSlot)
    if (simCheck !is AndroidUssdTransport.Result.Ready) {
        setUserMessage((simCheck as? AndroidUssdTransport.Result.Error)?.reason ?: "Selected SIM unavailable.")
        return
    }

    // executing is set before submit so every input is disabled. Each branch below resets it,
    // except a Ready dispatch and the final else branch, which leave it true until the carrier
    // callback runs.
    setExecuting(true)
    setUserMessage("Preparing carrier request...")
    // An operator dial that goes at once: it jumps the queue, so the preflight below finds it.
    when (val submission = queue.submit(
        offer = selectedOffer,
        recipient = phoneInput,
        simSlot = selectedSimSlot,
        immediate = true,
        operatorDial = true,
    )) {
        is PreparedExecutionQueue.Submission.Rejected -> {
            // Multiple rejection reasons are joined with "; ", so two reasons A and B show as "A;
            // B".
            setExecuting(false)
            setUserMessage(
                submission.reasons.joinToString("; "),
            )
        }
        is PreparedExecutionQueue.Submission.Accepted -> {
            val id = submission.transaction.id
            // A null snapshot is not ADVANCED, so it falls through to the preflight path.
            val execution = queue.snapshot(id)
            if (execution?.mode == OfferMode.ADVANCED) {
                when (val start = AdvancedUssdDialBridge.start(context, id, selectedSimSlot)) {
                    is AdvancedUssdDialBridge.Result.Started -> {
                        setExecuting(false)
                        onRequestSent()
                    }
                    is AdvancedUssdDialBridge.Result.Rejected -> {
                        setExecuting(false)
                        // A rejection that needs a subscription leaves the transaction queued and
                        // says so. Any other rejection cancels the transaction.
                        if (!start.subscriptionRequired) queue.cancelQueued(id)
                        setUserMessage(
                            if (start.subscriptionRequired) {
                                "Request queued. ${start.reason}"
                            } else {
                                "${start.reason}. Nothing was dialed."
                            },
                        )
                    }
                }
                // ADVANCED offers end here and never reach the coordinator preflight.
                return
            }

            val preflight = coordinator.preflightNext(transport)
            // The next ready transaction must be this one. Anything else is cancelled, so this id
            // is not left queued.
            if (preflight !is ExecutionCoordinator.Outcome.Ready ||
                preflight.transactionId != id
            ) {
                setExecuting(false)
                queue.cancelQueued(id)
                setUserMessage("The phone could not start this request. Nothing was dialed.")
                return
            }

            // Set when the carrier callback fires before dispatchSingleShot returns.
            var completedSynchronously = false
            // The callback always clears executing and turns the outcome into a message. SUCCEEDED
            // and FAILED get their own text, and every other status reads UNCONFIRMED.
            when (val dispatchStart = coordinator.dispatchSingleShot(
                transport = transport,
                userConfirmed = true,
                expectedId = id,
            ) { outcome ->
                completedSynchronously = true
                setExecuting(false)
                setUserMessage(
                    when (outcome) {
                        is ExecutionCoordinator.Outcome.Finished -> when (outcome.status) {
                            TransactionStatus.SUCCEEDED ->
                                "SUCCESS: Carrier confirmed the request. Check Transactions for details."
                            TransactionStatus.FAILED ->
                                "FAILED: Carrier rejected the request. Check Transactions for the reason."
                            else -> "UNCONFIRMED: Verify the carrier outcome before retrying."
                        }
                        is ExecutionCoordinator.Outcome.Rejected -> outcome.reason
                        is ExecutionCoordinator.Outcome.Waiting -> outcome.reason
                        else -> "Carrier callback received; purchase not verified."
                    },
                )
            }) {
                is ExecutionCoordinator.Outcome.Ready -> {
                    // If the callback already ran inside dispatchSingleShot, onRequestSent is
                    // skipped and the callback's message stands. Otherwise executing stays true
                    // until the callback fires.
                    if (!completedSynchronously) onRequestSent()
                }
                is ExecutionCoordinator.Outcome.Rejected -> {
                    setExecuting(false)
                    queue.cancelQueued(id)
                    setUserMessage(dispatchStart.reason)
                }
                is ExecutionCoordinator.Outcome.Finished -> {
                    setExecuting(false)
                    // The raw status name is shown, for example "Outcome: SUCCEEDED".
                    setUserMessage("Outcome: ${dispatchStart.status}")
                }
                is ExecutionCoordinator.Outcome.Waiting -> {
                    setExecuting(false)
                    // The transaction is cancelled only when no subscription is required and it
                    // has no recovery note. A missing transaction counts as having no note.
                    val current = queue.transaction(id)
                    if (!dispatchStart.subscriptionRequired &&
                        current?.recoveryNote == null
                    ) {
                        queue.cancelQueued(id)
                    }
                    setUserMessage(
                        if (dispatchStart.subscriptionRequired) {
                            "Request queued. ${dispatchStart.reason}"
                        } else {
                            // Without a subscription requirement, the coordinator's reason is
                            // shown unchanged.
                            dispatchStart.reason
                        },
                    )
                }
                else -> setUserMessage("Waiting for carrier...")
            }
        }
    }
}
