/*
 * Shows stored M-PESA messages a page at a time and lets the user reprocess, delete or review each
 * one. Data comes from a polling loop that reloads the current page off the main thread every 750
 * ms, or every 2 s after a read error, and restarts whenever the page index changes. Reviewing a
 * message resolves its incoming payment and the active offers whose price equals the amount. It
 * also finds any transaction already linked to the message and picks the SIM slot and
 * subscription. Confirming either retries a failed or cancelled transaction or submits a new one
 * to the shared execution queue, then links it to the inbox row and tries to dispatch it at once.
 */
package co.belrovik.automation.ui.screens.messages

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.execution.ExecutionCoordinator
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.PreparedExecutionQueue
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.ExistingMpesaImport
import co.belrovik.automation.engine.messages.IncomingPayment
import co.belrovik.automation.engine.messages.MpesaInbox
import co.belrovik.automation.engine.messages.MpesaMessage
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferExecutionSettings
import co.belrovik.automation.engine.offers.OfferMode
import co.belrovik.automation.engine.ussd.AdvancedUssdDialBridge
import co.belrovik.automation.engine.ussd.AndroidUssdTransport
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lists saved M-PESA messages and lets a receipt be reviewed and reprocessed after confirmation. */
@Composable
fun MessagesScreen(reviewReceiptId: String? = null) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // The queue comes from a registry keyed by the application context, so this screen shares it
    // with other callers. The coordinator is rebuilt only if a different queue instance is
    // returned.
    val queue = remember(appContext) { ExecutionQueueRegistry.get(appContext) }
    val coordinator = remember(queue) { ExecutionCoordinator(queue) }
    val transport = remember(appContext) { AndroidUssdTransport(appContext) }
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf<List<MpesaMessage>>(emptyList()) }
    val reviewing = remember { mutableStateOf<MpesaMessage?>(null) }
    val notice = remember { mutableStateOf("") }
    val processing = remember { mutableStateOf(false) }
    val smsPermissionRevision = remember { mutableIntStateOf(0) }
    // Recomputed only when the revision counter changes; the launcher callback bumps it after
    // every permission result, so the button disappears once both SMS permissions are granted.
    val missingSmsPermissions = remember(smsPermissionRevision.intValue) {
        listOf(
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
        ).filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    }
    val requestSmsPermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        smsPermissionRevision.intValue += 1
        // Import is attempted again after the dialog closes because it may have been refused
        // earlier for lack of SMS permission.
        ExistingMpesaImport.startIfAllowed(appContext)
    }
    val contactsPermissionRevision = remember { mutableIntStateOf(0) }
    val requestContactsPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { contactsPermissionRevision.intValue += 1 }
    // Keyed on its own revision counter, which the contacts launcher bumps; the same counter also
    // reruns payment resolution in the review dialog.
    val hasContactsAccess = remember(contactsPermissionRevision.intValue) {
        appContext.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
    }
    val page = remember { mutableIntStateOf(0) }
    val hasOlderMessages = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val importing = remember { mutableStateOf(false) }
    val importFailed = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf(false) }
    val scanningMissed = remember { mutableStateOf(false) }

    // Keying on the page index cancels the running loop and starts a new one for the new page, so
    // only one poll loop is ever active.
    LaunchedEffect(appContext, page.intValue) {
        ExistingMpesaImport.startIfAllowed(appContext)
        while (true) {
            try {
                // One extra row tells whether an older page exists.
                val loaded = withContext(Dispatchers.IO) { loadMessagesPage(appContext, page) }
                // With a page size of 30, loading 31 rows sets the Older flag and shows 30;
                // loading 30 or fewer hides it.
                hasOlderMessages.value = loaded.size > MESSAGE_PAGE_SIZE
                messages.value = loaded.take(MESSAGE_PAGE_SIZE)
                loadError.value = false
            } catch (error: CancellationException) {
                // Cancellation is rethrown so leaving the screen or changing page stops the loop
                // instead of being treated as a read error.
                throw error
            } catch (_: RuntimeException) {
                loadError.value = true
            }
            loading.value = false
            // Import progress is only sampled here, so the import and retry hints can lag by up to
            // one poll interval.
            importing.value = ExistingMpesaImport.inProgress
            importFailed.value = ExistingMpesaImport.failed
            delay(if (loadError.value) ERROR_RETRY_DELAY_MS else RELOAD_INTERVAL_MS)
        }
    }

    LaunchedEffect(reviewReceiptId) {
        reviewReceiptId?.let {
            // Opening the screen with a receipt id preselects that message for review; a null
            // lookup result leaves no dialog shown.
            reviewing.value = withContext(Dispatchers.IO) { findReviewMessage(appContext, it) }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (missingSmsPermissions.isNotEmpty()) {
            TextButton(onClick = { requestSmsPermissions.launch(missingSmsPermissions.toTypedArray()) }) {
                Text("Allow M-PESA messages")
            }
        }
        if (!hasContactsAccess) {
            TextButton(onClick = { requestContactsPermission.launch(Manifest.permission.READ_CONTACTS) }) {
                Text("Allow contact names")
            }
        }
        TextButton(onClick = { scanningMissed.value = true }) {
            Text("Scan for missed payments")
        }
        if (notice.value.isNotEmpty()) {
            Text(notice.value, style = MaterialTheme.typography.bodySmall)
        }
        when {
            importing.value -> Text("Importing existing M-PESA messages…", style = MaterialTheme.typography.bodySmall)
            loading.value -> Text("Loading messages…", style = MaterialTheme.typography.bodySmall)
            loadError.value -> Text("Could not read saved messages. Retrying…", style = MaterialTheme.typography.bodySmall)
            importFailed.value -> TextButton(onClick = { ExistingMpesaImport.startIfAllowed(appContext) }) {
                Text("Retry import")
            }
            messages.value.isEmpty() -> Text("No M-PESA messages recorded.", style = MaterialTheme.typography.bodySmall)
            else -> Unit
        }
        messages.value.forEach { message ->
            Card {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        "M-PESA · ${stamp.format(Instant.ofEpochMilli(message.receivedAt))}",
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        if (message.transactionId == null) "Unmatched" else "Matched",
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(message.body, style = MaterialTheme.typography.bodySmall)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton(
                            enabled = !processing.value,
                            onClick = {
                                scope.launch {
                                    try {
                                        val refreshed = withContext(Dispatchers.IO) {
                                            MpesaInbox(appContext).use { inbox -> inbox.reprocess(message.id) }
                                        }
                                        // Only the reprocessed row is replaced, or dropped once it is
                                        // gone; the rest of the page updates on the next poll.
                                        messages.value = messages.value.mapNotNull { if (it.id == message.id) refreshed else it }
                                        notice.value = "Message reprocessed."
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (_: RuntimeException) {
                                        notice.value = "Could not reprocess this message."
                                    }
                                }
                            },
                        ) {
                            Text("Reprocess")
                        }
                        // Opening the review dialog only stores the message; everything the dialog
                        // needs is derived below on each recomposition.
                        TextButton(enabled = !processing.value, onClick = { reviewing.value = message }) {
                            Text("Review")
                        }
                        TextButton(
                            enabled = !processing.value,
                            onClick = { scope.launch { removeMessage(appContext, message, messages, notice) } },
                        ) {
                            Text("Delete")
                        }
                    }
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Page 0 is the newest page, so Newer decrements the index and Older increments it;
            // each change restarts the polling effect.
            if (page.intValue > 0) {
                TextButton({ page.intValue -= 1 }) { Text("Newer") }
            }
            if (hasOlderMessages.value) {
                TextButton({ page.intValue += 1 }) { Text("Older") }
            }
        }
    }

    if (scanningMissed.value) {
        MissedMessagesDialog(
            onDismiss = { scanningMissed.value = false },
            onOpenMessages = { scanningMissed.value = false },
        )
    }

    reviewing.value?.let { message ->
        val paymentState = produceState<IncomingPayment?>(initialValue = null, message.id, contactsPermissionRevision.intValue) {
            value = withContext(Dispatchers.IO) { resolveIncomingPayment(appContext, message) }
        }
        val payment = paymentState.value
        val candidates = remember(message.id, payment) {
            OfferCatalogStore(appContext).all().filter {
                // compareTo ignores scale, so a payment of 50.00 matches an offer priced 50 even
                // though BigDecimal equals would reject it.
                it.active && payment?.amount?.compareTo(BigDecimal.valueOf(it.priceKes.toLong())) == 0
            }
        }
        // A single match is preselected; with none or several, nothing is selected until a radio
        // button is picked, which keeps confirm disabled.
        val selectedOfferId = remember(message.id, candidates) { mutableStateOf(candidates.singleOrNull()?.id) }
        val selectedOffer = candidates.firstOrNull { it.id == selectedOfferId.value }
        val settings = appContext.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE)
        val defaultSubscription = settings.getInt("subscription_id", -1)
        val defaultSlot = settings.getInt("slot", -1)
        val preferredSlot = selectedOffer?.let { OfferExecutionSettings.preferredSim(it.id) }
        // A per-offer SIM preference overrides the saved default slot; -1 means no slot is set.
        val slot = preferredSlot ?: defaultSlot
        // The subscription is resolved from the preferred slot; if that slot is not Ready it
        // becomes -1, which blocks confirmation rather than falling back to the default.
        val preferredSubscription = preferredSlot?.let { preferredSlot ->
            (transport.resolveSimSlot(preferredSlot) as? AndroidUssdTransport.Result.Ready)?.subscriptionId
                ?: -1
        } ?: defaultSubscription
        val predictedId = "mpesa-${message.id}"
        // Three ids are tried in order: the id stored on the message, the id this screen submits
        // with, then the auto-prefixed id. The first one the queue knows wins.
        val existingTransaction =
            listOfNotNull(message.transactionId, predictedId, "auto-mpesa-${message.id}")
                .firstNotNullOfOrNull { queue.transaction(it) }
        val hasTransaction = existingTransaction != null
        // With no existing transaction the status is null, which is not in the set, so retryable
        // is false.
        val retryable = existingTransaction?.status in setOf(
            TransactionStatus.FAILED,
            TransactionStatus.CANCELLED,
        )
        // Branch order sets priority: a retryable or existing transaction is reported before a
        // missing payment, SIM or matching offer.
        val detail = when {
            retryable -> "Retry the transaction for ${existingTransaction?.recipient}?"
            hasTransaction -> "This transaction is ${existingTransaction?.status?.name?.lowercase()}. View its result in Transactions."
            message.transactionId != null -> "This receipt was already processed. Its transaction is no longer in the history."
            payment == null -> "No verified customer number. For a masked receipt, check that the saved name and visible digits match one contact."
            slot < 0 || preferredSubscription < 0 -> "Select an execution SIM in Profile or Settings."
            candidates.isEmpty() -> "No active offer matches KSh ${payment.amount}."
            else -> "KSh ${payment.amount} · ${payment.phone} · SIM ${slot + 1}"
        }
        // A new submission needs no linked or existing transaction, a chosen offer, a resolved
        // payment and a valid slot and subscription. A retry needs only the failed or cancelled
        // status.
        val canReprocess = !processing.value && (
            retryable ||
                (!hasTransaction && message.transactionId == null && selectedOffer != null && payment != null &&
                    slot >= 0 && preferredSubscription >= 0)
            )
        fun reprocess() {
            val reserved = try {
                // This inbox read runs synchronously inside the click handler; a read failure
                // closes the dialog with a notice.
                MpesaInbox(appContext).use { inbox -> inbox.shopReserved(message.id) }
            } catch (_: RuntimeException) {
                notice.value = "Could not reprocess this message."
                reviewing.value = null
                return
            }
            if (reserved) {
                notice.value = "This receipt is reserved for website payment verification."
                reviewing.value = null
                return
            }
            val currentPayment = paymentState.value
            // Payment is reread from the state because resolution may have completed after this
            // function was built; a missing offer or payment leaves the dialog open with no
            // notice.
            if (!retryable && (selectedOffer == null || currentPayment == null)) return
            // A retry reuses the SIM slot stored on the transaction and stops silently if none was
            // recorded.
            val executionSlot = if (retryable) existingTransaction?.simSlot ?: return else slot
            val ready = transport.resolveSimSlot(executionSlot)
            // A new submission is rejected if the slot now resolves to a different subscription
            // than the one the dialog showed, for example after a SIM swap. Both paths also need
            // the CALL_PHONE permission.
            if (ready !is AndroidUssdTransport.Result.Ready ||
                (!retryable && ready.subscriptionId != preferredSubscription) ||
                appContext.checkSelfPermission(Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                notice.value = "Check the selected SIM and phone permissions before reprocessing."
                reviewing.value = null
                return
            }
            // Set only after every early return, so the busy flag is never left on by a failed
            // check; while it is on, outside taps cannot dismiss the dialog.
            processing.value = true
            val result = if (retryable && existingTransaction != null) {
                queue.retryFailedPayment(existingTransaction.id)
            } else {
                val incoming = checkNotNull(currentPayment)
                // The predicted id is reused as the transaction id, which is why the
                // existing-transaction lookup above tries it.
                queue.submit(
                    checkNotNull(selectedOffer),
                    incoming.phone,
                    executionSlot,
                    predictedId,
                    incoming.customerName,
                    true,
                    true,
                )
            }
            when (result) {
                is PreparedExecutionQueue.Submission.Rejected -> {
                    // Every rejection reason is joined into one notice, for example two reasons
                    // show as "a; b".
                    notice.value = result.reasons.joinToString("; ")
                    processing.value = false
                    reviewing.value = null
                }
                is PreparedExecutionQueue.Submission.Accepted -> {
                    try {
                        MpesaInbox(appContext).use { inbox ->
                            if (retryable) {
                                // A retry replaces the message's link to the old transaction,
                                // while a first submission records a new link.
                                inbox.replaceQueued(message.id, result.transaction.id)
                            } else {
                                inbox.markQueued(message.id, result.transaction.id)
                            }
                        }
                    } catch (_: RuntimeException) {
                        // A failed link is only logged, so the queued request still stands and the
                        // notice below still reports it queued.
                        Log.w("BingwaMessages", "Could not save the inbox transaction link.")
                    }
                    notice.value = "Request queued. See Transactions."
                    val queuedId = result.transaction.id
                    // Dispatch happens only if the next ready transaction is the one just queued;
                    // otherwise it waits in the queue and the queued notice stays.
                    val outcome = coordinator.preflightNext(transport)
                    if (outcome is ExecutionCoordinator.Outcome.Ready && outcome.transactionId == queuedId) {
                        val execution = queue.snapshot(queuedId)
                        if (execution?.mode == OfferMode.ADVANCED) {
                            // Advanced offers are started through the dial bridge with the
                            // composable's own context, not the application context.
                            when (val dispatch = AdvancedUssdDialBridge.start(context, queuedId, executionSlot)) {
                                is AdvancedUssdDialBridge.Result.Started -> notice.value =
                                    "Request sent. See Transactions."
                                is AdvancedUssdDialBridge.Result.Rejected -> notice.value =
                                    "Queued. ${dispatch.reason}"
                            }
                        } else {
                            // For other modes, the queued notice is replaced only when the
                            // single-shot dispatch reports Ready.
                            val dispatch = coordinator.dispatchSingleShot(transport, true, queuedId) {}
                            if (dispatch is ExecutionCoordinator.Outcome.Ready) {
                                notice.value = "Request sent. See Transactions."
                            }
                        }
                    }
                    processing.value = false
                    reviewing.value = null
                }
            }
        }
        AlertDialog(
            onDismissRequest = {
                if (!processing.value) reviewing.value = null
            },
            confirmButton = {
                TextButton(onClick = { reprocess() }, enabled = canReprocess) {
                    Text(if (retryable) "Retry" else "Confirm reprocess")
                }
            },
            dismissButton = {
                TextButton({ reviewing.value = null }) { Text("Dismiss") }
            },
            title = { Text(if (retryable) "Retry transaction?" else "Reprocess M-PESA message?") },
            text = {
                Column {
                    Text(detail)
                    // The offer picker appears only for a new submission with several matching
                    // offers; with one match its name is shown instead.
                    if (!hasTransaction && candidates.size > 1) {
                        Text("Choose the purchased offer", style = MaterialTheme.typography.labelMedium)
                        Column(
                            Modifier
                                .heightIn(max = 210.dp)
                                .verticalScroll(rememberScrollState()),
                        ) {
                            candidates.forEach { offer ->
                                Row(
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    RadioButton(
                                        selected = selectedOfferId.value == offer.id,
                                        onClick = { selectedOfferId.value = offer.id },
                                    )
                                    Text(
                                        offer.name,
                                        Modifier.padding(top = 12.dp),
                                    )
                                }
                            }
                        }
                    } else if (!hasTransaction && selectedOffer != null) {
                        Text(selectedOffer.name)
                    }
                }
            },
        )
    }
}

/**
 * One row past this size is requested per page to detect whether an older page exists.
 */
internal const val MESSAGE_PAGE_SIZE = 30
private const val RELOAD_INTERVAL_MS = 750L
private const val ERROR_RETRY_DELAY_MS = 2_000L

/**
 * Message timestamps are always formatted in Nairobi time, whatever the device's time zone.
 */
private val kenya: ZoneId = ZoneId.of("Africa/Nairobi")
private val stamp = DateTimeFormatter.ofPattern("d MMM, HH:mm").withZone(kenya)
