/*
 * A Compose screen that lists offer schedules from OfferScheduler, shows each schedule's latest
 * run status taken from the execution queue, and lets the user cancel a schedule or create one in
 * a dialog. A LaunchedEffect polls the schedule list, the queue's transactions and exact-alarm
 * readiness once a second, and writes them into state that the cards read. The dialog keeps its
 * own form state and closes only when OfferScheduler.create returns null. A non-null result is
 * shown in the dialog as an error. Times are picked and displayed in OfferScheduler.zone.
 */
package co.belrovik.automation.ui.screens.other

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.OfferScheduler
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.offers.OfferCatalogStore
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

@Composable
fun OfferSchedulerScreen() {
    val context = LocalContext.current
    val app = context.applicationContext
    // Only active offers are loaded, once per context. A schedule whose offer is inactive or gone
    // is shown as "Unavailable offer".
    val offers = remember(context) { OfferCatalogStore(context).all().filter { it.active } }
    val queue = remember(app) { ExecutionQueueRegistry.get(app) }
    // Keyed by schedule id. The polling loop derives this id from transaction ids.
    var latestRuns by remember(app) { mutableStateOf<Map<String, TransactionStatus>>(emptyMap()) }
    // The first values are read directly so the first frame shows data before the loop's first
    // pass.
    var entries by remember { mutableStateOf(OfferScheduler.list(app)) }
    var ready by remember { mutableStateOf(OfferScheduler.ready(app)) }
    var creating by remember { mutableStateOf(false) }
    // The zone is required because an Instant has no calendar fields, and formatting one without a
    // zone throws.
    val format = remember { DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm").withZone(OfferScheduler.zone) }
    // Refresh schedules, the latest run status per schedule and alarm permission once a second.
    LaunchedEffect(app) {
        while (true) {
            entries = OfferScheduler.list(app)
            // Transaction ids are treated as "scheduled-<scheduleId>-<suffix>". For example,
            // "scheduled-abc-def-1700" groups under "abc-def". The latest run is the one with the
            // largest numeric suffix, falling back to createdAt when the suffix is not a number.
            latestRuns = queue.transactions()
                .filter { it.id.startsWith("scheduled-") }
                .groupBy { it.id.removePrefix("scheduled-").substringBeforeLast('-') }
                .mapValues { runs -> runs.value.maxBy { it.id.substringAfterLast('-').toLongOrNull() ?: it.createdAt }.status }
            ready = OfferScheduler.ready(app)
            delay(1000)
        }
    }
    Text("Scheduled offers", style = MaterialTheme.typography.titleMedium)
    // The exact-alarm settings action exists only from API 31 (S). The "package:" URI opens the
    // page for this app.
    if (!ready && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        TextButton(onClick = {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}")),
            )
        }) { Text("Allow exact alarms") }
    }
    // Disabled with no active offers, which also keeps offers.first() in the dialog from throwing
    // on an empty list.
    Button(enabled = offers.isNotEmpty(), onClick = { creating = true }) { Text("Schedule an offer") }
    if (offers.isEmpty()) Text("Activate an offer to schedule it.")
    if (entries.isEmpty()) Text("No scheduled offers yet.")
    entries.forEach { entry ->
        Card {
            Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val offer = offers.firstOrNull { it.id == entry.offerId }
                Text(offer?.name ?: "Unavailable offer")
                // The slot is zero-based and shown one-based, so slot 0 reads "SIM 1".
                Text("${entry.phone} · SIM ${entry.slot + 1} · ${if (entry.daily) "Daily" else "Once"}")
                Text("${format.format(Instant.ofEpochMilli(entry.due))} EAT")
                // The status line appears only when at least one queued transaction maps to this
                // schedule id.
                latestRuns[entry.id]?.let { status ->
                    val label = when (status) {
                        TransactionStatus.QUEUED -> "Queued"
                        TransactionStatus.EXECUTING -> "Executing"
                        TransactionStatus.SUCCEEDED -> "Completed"
                        TransactionStatus.FAILED -> "Failed"
                        TransactionStatus.CANCELLED -> "Cancelled"
                        // Timed-out and unknown runs share one label because neither confirms an
                        // outcome.
                        TransactionStatus.TIMED_OUT, TransactionStatus.UNKNOWN -> "Unconfirmed"
                    }
                    Text(
                        if (entry.daily) "Last run · $label" else label,
                        color = when (status) {
                            TransactionStatus.SUCCEEDED -> Color(0xFF278448)
                            TransactionStatus.FAILED -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // The note "Sent to Transactions" is hidden once a run status exists, since the
                // status line already says it. Any other non-blank note is always shown.
                if (entry.note.isNotBlank() && (latestRuns[entry.id] == null || entry.note != "Sent to Transactions")) {
                    Text(entry.note, style = MaterialTheme.typography.bodySmall)
                }
                if (entry.active) {
                    // The list is re-read at once rather than waiting up to a second for the next
                    // poll.
                    TextButton(onClick = { OfferScheduler.cancel(app, entry.id); entries = OfferScheduler.list(app) }) { Text("Cancel") }
                }
            }
        }
    }
    // These remembers sit inside the if, so they leave composition when the dialog closes and the
    // form resets each time it opens.
    if (creating) {
        var selected by remember { mutableStateOf(offers.first().id) }
        var selectorOpen by remember { mutableStateOf(false) }
        var number by remember { mutableStateOf("") }
        var slot by remember { mutableIntStateOf(0) }
        var daily by remember { mutableStateOf(false) }
        // Defaults to five minutes from now in the scheduler zone, with seconds and nanos zeroed.
        var at by remember { mutableStateOf(LocalDateTime.now(OfferScheduler.zone).plusMinutes(5).withSecond(0).withNano(0)) }
        var note by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { creating = false },
            title = { Text("Schedule offer") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box {
                        // first { } throws if no offer matches, but selected is only ever set from
                        // ids in offers.
                        TextButton(onClick = { selectorOpen = true }) { Text(offers.first { it.id == selected }.name) }
                        DropdownMenu(selectorOpen, { selectorOpen = false }) {
                            offers.forEach { offer -> DropdownMenuItem(text = { Text(offer.name) }, onClick = { selected = offer.id; selectorOpen = false }) }
                        }
                    }
                    OutlinedTextField(number, { number = it }, label = { Text("Number") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        (0..1).forEach { s -> FilterChip(selected = slot == s, onClick = { slot = s }, label = { Text("SIM ${s + 1}") }) }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(selected = !daily, onClick = { daily = false }, label = { Text("Once") })
                        FilterChip(selected = daily, onClick = { daily = true }, label = { Text("Daily") })
                    }
                    TextButton(onClick = {
                        DatePickerDialog(context, { _, y, m, d -> at = LocalDate.of(y, m + 1, d).atTime(at.toLocalTime()) }, at.year, at.monthValue - 1, at.dayOfMonth).show()
                    }) { Text(at.toLocalDate().toString()) }
                    TextButton(onClick = {
                        TimePickerDialog(context, { _, h, m -> at = at.toLocalDate().atTime(h, m) }, at.hour, at.minute, true).show()
                    }) { Text("${at.toLocalTime()} EAT") }
                    if (note.isNotBlank()) Text(note, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val failure = OfferScheduler.create(app, selected, number, slot, at.atZone(OfferScheduler.zone).toInstant().toEpochMilli(), daily)
                    if (failure == null) { entries = OfferScheduler.list(app); creating = false } else note = failure
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { creating = false }) { Text("Cancel") } },
        )
    }
}
