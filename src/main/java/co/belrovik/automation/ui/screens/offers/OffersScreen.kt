/*
 * Builds the Offers page from state held in its top composable, which is passed down whole, so the
 * row menus, the editor, the delete, queue and option dialogs and the library rows all read and
 * write the same holders. The offer list is a snapshot of OfferCatalogStore.all() and is replaced
 * through refresh after every successful write. Library rows come from the store's starter list or
 * from the portal's online listing, and each online install runs in a coroutine that tracks the
 * item being installed and the ids already installed. A one-second clockPulse ticker is shared
 * with the option screens so their live parts update. The helpers at the end act only on the
 * holders handed to them.
 */
package co.belrovik.automation.ui.screens.offers

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.execution.ExecutionCoordinator
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.offers.BundledOfferCatalog
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferCategory
import co.belrovik.automation.engine.offers.OfferDefinition
import co.belrovik.automation.engine.offers.OfferMode
import co.belrovik.automation.engine.offers.OfferSequenceValidator
import co.belrovik.automation.engine.offers.UssdStep
import co.belrovik.automation.engine.portal.downloadSignatures
import co.belrovik.automation.engine.portal.listSignatures
import co.belrovik.automation.engine.ussd.AndroidUssdTransport
import co.belrovik.automation.ui.screens.manual.executeSelectedOffer
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Offers page: the catalogue with each offer's menu, the editor, delete, queue and option
 * dialogs, and the starter, bundled and online offer sources. The state below is shared by every
 * row, so a menu action writes where the dialogs read.
 */
@Composable
fun OffersScreen() {
    val context = LocalContext.current
    // Created once per context, so every write on this page goes through the same store.
    val store = remember(context) { OfferCatalogStore(context) }
    // A copy of the catalogue; nothing updates it except refresh, so each store write must be
    // followed by refresh for the list to change.
    val offers = remember { mutableStateOf(store.all()) }
    val offerMenu = remember { mutableStateOf<String?>(null) }
    // Ticked once a second by the loop below and passed to rows and to the option screens.
    val clockPulse = remember { mutableIntStateOf(0) }
    // The option dialog shows only while both the offer and the screen are set; Close clears both,
    // dismissing clears only the screen.
    val optionOffer = remember { mutableStateOf<OfferDefinition?>(null) }
    val optionScreen = remember { mutableStateOf<String?>(null) }
    val optionMessage = remember { mutableStateOf("") }
    // The editor's working steps; edit refills them, and draft copies them into the offer only for
    // ADVANCED mode.
    val sequenceSteps = remember { mutableStateListOf<UssdStep>() }
    // Null while adding: draft then draws a fresh UUID and the dialog is titled Add offer.
    val editing = remember { mutableStateOf<OfferDefinition?>(null) }
    val name = remember { mutableStateOf("") }
    val price = remember { mutableStateOf("") }
    val validity = remember { mutableStateOf("") }
    val ussd = remember { mutableStateOf("") }
    val offerCategory = remember { mutableStateOf(OfferCategory.DATA) }
    val mode = remember { mutableStateOf(OfferMode.SIMPLE) }
    val active = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val editor = remember { mutableStateOf(false) }
    // Setting an offer opens the delete confirmation; deleteError is shown inside it when the
    // removal fails.
    val deletingOffer = remember { mutableStateOf<OfferDefinition?>(null) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    // Setting an offer opens the queue dialog for it.
    val selectedOffer = remember { mutableStateOf<OfferDefinition?>(null) }
    val recipient = remember { mutableStateOf("") }
    // Zero-based slot, shown to the user as SIM 1 or SIM 2.
    val simSlot = remember { mutableIntStateOf(0) }
    val queueNotice = remember { mutableStateOf<String?>(null) }
    // Turns the queue dialog's first press into a confirmation step; any change to the recipient
    // or SIM resets it.
    val confirmQueue = remember { mutableStateOf(false) }
    // Ids installed from the online library since this page was composed, used to label their rows
    // Installed.
    val installedSignatures = remember { mutableStateMapOf<String, Boolean>() }
    // Tied to this composition, so leaving the page cancels a listing or download that is still
    // running.
    val downloadScope = rememberCoroutineScope()
    val installingOffer = remember { mutableStateOf<String?>(null) }
    val libraryNotice = remember { mutableStateOf<String?>(null) }
    // The starter or online offers on show; starters rows have no install button of their own.
    var library by remember { mutableStateOf(emptyList<OfferCatalogStore.SignatureOffer>()) }
    var starters by remember { mutableStateOf(false) }
    // Handed to executeSelectedOffer for the permissions it needs; the result callback is empty.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // Runs for as long as the page is composed and is cancelled with it; each tick recomposes
    // whatever reads clockPulse.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            clockPulse.intValue += 1
        }
    }

    FlowRow {
        // Passing null empties every editor field and opens the dialog for a new offer.
        TextButton(onClick = { edit(sequenceSteps, editing, name, price, validity, ussd, offerCategory, mode, active, error, editor, null) }) { Text("Add offer") }
        // The starter list is read synchronously from the store and replaces whatever library was
        // on show.
        TextButton(onClick = { starters = true; library = store.starterSignatures() }) { Text("Starter offers") }
        // Shows the count that importBundled returns, then reloads the list so the imported offers
        // appear.
        TextButton(onClick = {
            libraryNotice.value = "Imported ${store.importBundled(BundledOfferCatalog.load(context))} bundled offers."
            refresh(store, offers)
        }) { Text("Import bundled offers") }
        // Shares the exported catalogue as JSON text through the system chooser.
        TextButton(onClick = {
            val send = Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_TEXT, store.exportJson())
            context.startActivity(Intent.createChooser(send, "Export offers"))
        }) { Text("Export") }
        // Switches the header to Online library first, then loads the listing on IO; on failure
        // the library list is left unchanged and only the message is shown.
        TextButton(onClick = {
            starters = false
            downloadScope.launch {
                runCatching { withContext(Dispatchers.IO) { listSignatures(context) } }
                    .onSuccess { library = it }.onFailure { libraryNotice.value = it.message ?: "Could not load the online library." }
            }
        }) { Text("Online library") }
    }
    libraryNotice.value?.let { Text(it) }
    // Shown only when the catalogue is empty; the library section below can still appear.
    if (offers.value.isEmpty()) Text("No offers yet. Add one or install the starter offers.")
    // Each row receives every holder, so its menu can open any of the dialogs below for that
    // offer.
    offers.value.forEach { offer ->
        Column {
            OfferItemContent(
                offer, clockPulse, offerMenu, context, store, optionOffer, optionScreen, optionMessage, sequenceSteps, editing,
                name, price, validity, ussd, offerCategory, mode, active, error, editor, deletingOffer, deleteError,
                selectedOffer, recipient, simSlot, queueNotice, confirmQueue, offers,
            )
        }
    }
    // The section appears only while a library list is loaded; starter and online lists share it
    // and differ by the starters flag.
    if (library.isNotEmpty()) {
        Text(if (starters) "Starter offers" else "Online library", style = MaterialTheme.typography.titleMedium)
        // Only the starter list has a bulk install; it shows the count installed and reloads the
        // catalogue.
        if (starters) OutlinedButton(onClick = {
            libraryNotice.value = "Installed ${store.installStarterSignatures()} starter offers."
            refresh(store, offers)
        }) { Text("Install starter offers") }
        // The list sits inside the page's vertical scroll, and a lazy list nested in a vertical
        // scroll needs a bounded height, so it is capped at 360dp with its own scrolling.
        LazyColumn(Modifier.heightIn(max = 360.dp)) {
            // Rows are keyed by library item id; the row content returns a composable that is
            // invoked at once.
            items(library.size, key = ItemKeyLookup({ it.id }, library), contentType = ItemContentTypeLookup(NoContentType, library)) {
                OfferRowContent(starters, installedSignatures, library[it], downloadScope, context, store, installingOffer, libraryNotice, offers)()
            }
        }
    }

    // draft reads the form as it is now: an edited offer keeps its id, while a new one gets a
    // fresh UUID on every call. A price that does not parse becomes 0, and the source keeps the
    // edited offer's own unless it is "CUSTOM_DRAFT" or missing, in which case it is "CUSTOM".
    if (editor.value) {
        // Steps belong to ADVANCED offers only; a SIMPLE offer is saved without them.
        fun draft() = OfferDefinition(
            id = editing.value?.id ?: UUID.randomUUID().toString(), name = name.value.trim(), category = offerCategory.value,
            priceKes = price.value.trim().toIntOrNull() ?: 0, validityLabel = validity.value.trim(),
            initialUssdTemplate = ussd.value.trim(), mode = mode.value,
            steps = if (mode.value == OfferMode.ADVANCED) sequenceSteps.toList() else emptyList(),
            active = active.value, source = editing.value?.source?.takeIf { it != "CUSTOM_DRAFT" } ?: "CUSTOM",
        )
        // Save closes the dialog only when the price parses, the validator finds no problems and
        // the store accepts the offer; otherwise the problems show under the form one per line.
        // Example: price "12a" gives "Price must be a whole number" plus any validator problems.
        AlertDialog(
            onDismissRequest = { editor.value = false },
            title = { Text(if (editing.value == null) "Add offer" else "Edit offer") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The four text fields edit their holders as raw text; trimming happens only
                    // in draft.
                    listOf("Name" to name, "Price (KES)" to price, "Validity" to validity, "USSD code" to ussd).forEach { (label, field) ->
                        OutlinedTextField(field.value, { field.value = it }, label = { Text(label) }, singleLine = true)
                    }
                    // One chip per category entry, with the current category selected.
                    FlowRow { OfferCategory.entries.forEach { FilterChip(offerCategory.value == it, { offerCategory.value = it }, { Text(it.name) }) } }
                    Row { OfferMode.entries.forEach { FilterChip(mode.value == it, { mode.value = it }, { Text(it.name) }) } }
                    // The steps list is kept when switching back to SIMPLE, so returning to
                    // ADVANCED shows it again; draft leaves it out for SIMPLE.
                    if (mode.value == OfferMode.ADVANCED) {
                        // Each edit replaces the step at its index with a copy, which lets the
                        // snapshot list notify and recompose the field.
                        sequenceSteps.forEachIndexed { index, step ->
                            OutlinedTextField(step.expectedPrompt, { sequenceSteps[index] = step.copy(expectedPrompt = it) }, label = { Text("Step ${index + 1} prompt") })
                            OutlinedTextField(step.responseTemplate, { sequenceSteps[index] = step.copy(responseTemplate = it) }, label = { Text("Step ${index + 1} reply") })
                        }
                        Row {
                            // A new step starts with an empty prompt and reply.
                            TextButton(onClick = { sequenceSteps += UssdStep("", "") }) { Text("Add step") }
                            // Only the last step can be removed, and the button hides when there
                            // are none.
                            if (sequenceSteps.isNotEmpty()) TextButton(onClick = { sequenceSteps.removeAt(sequenceSteps.lastIndex) }) { Text("Remove step") }
                        }
                    }
                    // Editing a drafted offer fills this from its stored active flag.
                    OptionToggle("Active", active.value) { active.value = it }
                    // Cleared by edit each time the dialog is opened.
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val offer = draft()
                    val problems = listOfNotNull("Price must be a whole number".takeIf { price.value.trim().toIntOrNull() == null }) +
                        OfferSequenceValidator.validate(offer)
                    if (problems.isEmpty() && store.save(offer)) { editor.value = false; refresh(store, offers) } else error.value = problems.joinToString("\n")
                }) { Text("Save") }
            },
            dismissButton = {
                Row {
                    // A draft needs only a name; it is kept inactive until it is saved complete.
                    TextButton(onClick = {
                        if (store.saveDraft(draft())) { editor.value = false; refresh(store, offers) } else error.value = "A draft needs a name"
                    }) { Text("Save draft") }
                    // Cancel only closes the dialog; the next edit call overwrites the fields.
                    TextButton(onClick = { editor.value = false }) { Text("Cancel") }
                }
            },
        )
    }
    // A failed removal keeps the dialog open with the message appended to the question.
    deletingOffer.value?.let { offer ->
        AlertDialog(
            onDismissRequest = { deletingOffer.value = null },
            title = { Text("Delete offer") },
            text = { Text("Delete ${offer.name}? ${deleteError.value.orEmpty()}") },
            confirmButton = {
                TextButton(onClick = {
                    if (store.remove(offer.id)) { deletingOffer.value = null; refresh(store, offers) } else deleteError.value = "It is no longer in the catalogue."
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deletingOffer.value = null }) { Text("Cancel") } },
        )
    }
    // The first Queue press only asks for confirmation; the second clears it and calls
    // executeSelectedOffer with a new transport and coordinator for this context, reporting the
    // outcome through queueNotice.
    selectedOffer.value?.let { offer ->
        // Queue asks once more before anything is submitted; changing the recipient or SIM asks again.
        AlertDialog(
            onDismissRequest = { selectedOffer.value = null },
            title = { Text("Prepare Queue") },
            text = {
                Column {
                    Text("${offer.name} · KES ${offer.priceKes}")
                    // Any change to the recipient resets the confirmation, so a number edited
                    // after the first press must be confirmed again.
                    OutlinedTextField(recipient.value, { recipient.value = it; confirmQueue.value = false }, label = { Text("Recipient") }, singleLine = true)
                    // Only two slots are offered; choosing one also resets the confirmation.
                    Row { (0..1).forEach { slot -> FilterChip(simSlot.intValue == slot, { simSlot.intValue = slot; confirmQueue.value = false }, { Text("SIM ${slot + 1}") }) } }
                    // The confirmation line repeats the offer, recipient and SIM that the next
                    // press will queue.
                    if (confirmQueue.value) Text("Queue ${offer.name} for ${recipient.value} on SIM ${simSlot.intValue + 1}?")
                    // An empty notice is not shown.
                    queueNotice.value?.takeIf { it.isNotEmpty() }?.let { Text(it) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (!confirmQueue.value) return@TextButton run { confirmQueue.value = true }
                    confirmQueue.value = false
                    // Queued and dispatched as Quick Dial does; the preparer checks the number.
                    val queue = ExecutionQueueRegistry.get(context)
                    executeSelectedOffer(
                        executing = false, selectedOffer = offer, phoneValid = true, queue = queue,
                        permissionLauncher = permissions, transport = AndroidUssdTransport(context.applicationContext),
                        context = context, onRequestSent = { queueNotice.value = "Request sent. See Transactions." },
                        coordinator = ExecutionCoordinator(queue), setExecuting = {}, setUserMessage = { queueNotice.value = it },
                        selectedSimSlot = simSlot.intValue, phoneInput = recipient.value,
                    )
                }) { Text(if (confirmQueue.value) "Confirm" else "Queue") }
            },
            dismissButton = { TextButton(onClick = { selectedOffer.value = null }) { Text("Close") } },
        )
    }
    // Read once into locals so the null checks below hold for the whole dialog.
    val optionFor = optionOffer.value
    val screen = optionScreen.value
    if (optionFor != null && screen != null) {
        // Dismissing clears only the screen, keeping the chosen offer; Close clears both.
        AlertDialog(
            onDismissRequest = { optionScreen.value = null },
            title = { Text(screen) },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) { OfferOptionScreen(optionFor, screen, offers.value, clockPulse, optionMessage) } },
            confirmButton = { TextButton(onClick = { optionScreen.value = null; optionOffer.value = null }) { Text("Close") } },
        )
    }
}

/** Fills the editor from [offer], or empties it for a new offer when [offer] is null, and opens it. */
internal fun edit(
    sequenceSteps: SnapshotStateList<UssdStep>,
    editing: MutableState<OfferDefinition?>,
    name: MutableState<String>,
    price: MutableState<String>,
    validity: MutableState<String>,
    ussd: MutableState<String>,
    offerCategory: MutableState<OfferCategory>,
    mode: MutableState<OfferMode>,
    active: MutableState<Boolean>,
    error: MutableState<String?>,
    editor: MutableState<Boolean>,
    offer: OfferDefinition?,
) {
    // Stored so that draft can reuse the offer's id and source and the title reads Edit offer.
    editing.value = offer
    name.value = offer?.name.orEmpty()
    // The price is shown as text; for a new offer the field starts empty.
    price.value = offer?.priceKes?.toString().orEmpty()
    validity.value = offer?.validityLabel.orEmpty()
    ussd.value = offer?.initialUssdTemplate.orEmpty()
    // A new offer starts as DATA and SIMPLE, and active.
    offerCategory.value = offer?.category ?: OfferCategory.DATA
    mode.value = offer?.mode ?: OfferMode.SIMPLE
    active.value = offer?.active ?: true
    // Cleared before refilling so steps from a previous offer never carry into this one.
    sequenceSteps.clear()
    sequenceSteps.addAll(offer?.steps.orEmpty())
    // Clears the last validation message before the dialog reopens.
    error.value = null
    editor.value = true
}

internal fun refresh(store: OfferCatalogStore, offers: MutableState<List<OfferDefinition>>) {
    // Assigning a new list is what recomposes every reader of the catalogue.
    offers.value = store.all()
}

/** The offer menu's rows; bounded so it can scroll inside the menu. */
@Composable
internal fun ScrollableOfferOptions(content: @Composable ColumnScope.() -> Unit) {
    // Capped at 480dp with its own scroll so long menus stay inside the screen.
    Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), content = content)
}

@Composable
internal fun OfferOptionRow(label: String, onClick: () -> Unit) {
    DropdownMenuItem(text = { Text(label) }, onClick = onClick)
}

@Composable
internal fun OfferMenuButtonLabel() {
    // The description lets accessibility services read the icon-only button.
    Icon(Icons.Filled.MoreVert, contentDescription = "Offer menu")
}

/** A labelled switch; the whole row toggles it. */
@Composable
internal fun OptionToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable, so clicks anywhere on it call onChange with the flipped value.
    Row(Modifier.toggleable(checked, onValueChange = onChange)) {
        Text(label, Modifier.weight(1f))
        // The switch has no handler of its own, so it only shows the state and the row receives
        // the clicks.
        Switch(checked, null)
    }
}

/** Installs one offer of the online library; it is installed active, and the list is reloaded. */
internal fun installOfferClick(
    item: OfferCatalogStore.SignatureOffer,
    downloadScope: CoroutineScope,
    installingOffer: MutableState<String?>,
    libraryNotice: MutableState<String?>,
    context: Context,
    installedSignatures: SnapshotStateMap<String, Boolean>,
    store: OfferCatalogStore,
    offers: MutableState<List<OfferDefinition>>,
): () -> Unit = {
    installingOffer.value = item.id
    downloadScope.launch {
        // The download runs on IO. On success the id is marked installed and the catalogue
        // reloaded before the notice is set; on failure the exception's message is shown, or a
        // fallback naming the item.
        libraryNotice.value = runCatching { withContext(Dispatchers.IO) { downloadSignatures(context, item.id) } }.fold(
            onSuccess = { installedSignatures[item.id] = true; refresh(store, offers); "${item.name} installed." },
            onFailure = { it.message ?: "Could not install ${item.name}." },
        )
        // Cleared after either outcome so the label leaves Installing.
        installingOffer.value = null
    }
}

@Composable
internal fun OfferActionLabel(
    installedSignatures: SnapshotStateMap<String, Boolean>,
    item: OfferCatalogStore.SignatureOffer,
    installingOffer: MutableState<String?>,
) {
    Text(
        when {
            // Installed is checked first, so it wins over Installing for the same id.
            installedSignatures[item.id] == true -> "Installed"
            installingOffer.value == item.id -> "Installing"
            else -> "Install"
        },
    )
}
