/*
 * Shows an analytics dashboard for automated offer purchases, built from the execution queue's
 * transactions, the offer catalog and two SharedPreferences files holding SIM choice and airtime
 * balance samples. A revision counter, bumped every 1.5 seconds or by the Refresh button, is the
 * key that makes the cached reads run again. Transactions are then filtered by the chosen period,
 * grouped by calendar day in Nairobi time, and reduced to totals for the summary stats, the
 * per-offer list, the selected-day card and the stacked bar trend. Balance data is looked up under
 * keys built from the selected SIM slot and subscription id.
 */
package co.belrovik.automation.ui.screens.analytics

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.execution.Transaction
import co.belrovik.automation.engine.offers.OfferCatalogStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun AnalyticsScreen() {
    val context = LocalContext.current
    // Keyed on context, so the registry lookup runs once per context rather than on every
    // recomposition.
    val queue = remember(context) { ExecutionQueueRegistry.get(context) }
    val sim = remember(context) {
        context.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE)
    }
    val balances = remember(context) {
        context.getSharedPreferences("bingwa_airtime_balance", Context.MODE_PRIVATE)
    }
    // Every cached value keyed on revision is recomputed when it changes; this is the screen's
    // only refresh mechanism.
    var revision by remember { mutableIntStateOf(0) }
    // Poll the queue so the screen follows new executions.
    LaunchedEffect(queue) {
        // Runs until the effect leaves composition; cancellation lands at the delay call.
        while (true) {
            delay(1_500)
            revision += 1
        }
    }
    val records = remember(revision) { queue.visibleTransactions() }
    // Recomputed with revision, so a day rollover is picked up within one poll instead of staying
    // fixed at first composition.
    val today = remember(revision) { LocalDate.now(kenyaTime) }
    // Period in days; 0 means all time and skips filtering.
    var period by remember { mutableIntStateOf(30) }
    val visible = remember(records, period, today) {
        val days = period
        if (days == 0) return@remember records
        // The window includes today, hence the minus one: with period 7 the cutoff is six days
        // back, giving seven calendar days in total.
        val cutoff = today.minusDays(days.toLong() - 1)
        records.filter { !dayOf(it).isBefore(cutoff) }
    }
    val successful = remember(visible) { visible.filter { it.status == TransactionStatus.SUCCEEDED } }
    // Grouped from all records, not the period-filtered list, so the picked day and the trend bars
    // still show data that falls outside the chosen period.
    val byDay = remember(records) { records.groupBy(::dayOf) }
    val offers = remember(context, revision) { OfferCatalogStore(context).all() }
    val offerPerformance = remember(visible, offers) {
        // Offer ids from the catalog and from recorded runs are merged, so catalog offers with no
        // runs still appear with empty totals.
        val byOffer = visible.groupBy { it.offerId }
        val names = offers.associate { it.id to it.name }
        (names.keys + byOffer.keys).map { id ->
            val items = byOffer[id].orEmpty()
            // Name lookup order: current catalog name, then the first stored snapshot name among
            // that offer's runs, then a generic label.
            val groupName = names[id]
                ?: items.firstNotNullOfOrNull { queue.snapshot(it.id)?.offerName }
                ?: "Archived offer"
            groupName to Totals.from(items)
        }.sortedWith(compareByDescending<Pair<String, Totals>> { it.second.total }.thenBy { it.first })
    }
    val overall = remember(visible) { Totals.from(visible) }
    // Both values default to -1 when no SIM was saved, which also drives the "No SIM selected"
    // label.
    val slot = sim.getInt("slot", -1)
    val subscription = sim.getInt("subscription_id", -1)
    // For example slot 0 and subscription 3 give "balance_0_3"; the same base key prefixes the
    // checked-at, samples and drop entries.
    val balanceKey = "balance_${slot}_$subscription"
    val latestBalance = remember(revision, balanceKey) { balances.getString(balanceKey, null) }
    val latestBalanceCheckedAt = remember(revision, balanceKey) { balances.getLong("${balanceKey}_checked_at", 0) }
    // All time still draws only the last 30 days in the trend, because the horizon sets how many
    // days are read.
    val horizon = if (period == 0) 30 else period
    // One entry per day of the horizon, newest first, with the recorded airtime drop once two samples exist.
    val sampleDays = remember(revision, balanceKey, today, horizon) {
        (0 until horizon).associate { offset ->
            val date = today.minusDays(offset.toLong())
            // Per-day keys use LocalDate's ISO text, so the key is the base key, then "_samples_",
            // then the date in yyyy-MM-dd form.
            val samples = balances.getInt("${balanceKey}_samples_$date", 0)
            val drop = balances.getString("${balanceKey}_drop_$date", null) ?: "0"
            // A day with fewer than two balance samples maps to null, which the selected-day card
            // shows as a dash.
            date to (if (samples >= 2) drop else null)
        }
    }
    // Held as ISO text; null means the card follows today, even across a day rollover.
    var selectedDayKey by remember { mutableStateOf<String?>(null) }
    val selected = selectedDayKey?.let { LocalDate.parse(it) } ?: today
    val selectedRecords = byDay[selected].orEmpty()
    val selectedTotals = Totals.from(selectedRecords)
    // Unique clients for the day are counted only among successful runs, while the totals above
    // include every status.
    val selectedClients = clientCount(selectedRecords.filter { it.status == TransactionStatus.SUCCEEDED })
    // Same two-sample rule as sampleDays, read directly because the selected day can lie outside
    // the horizon.
    val selectedSamples = balances.getInt("${balanceKey}_samples_$selected", 0)
    val selectedDrop = if (selectedSamples >= 2) {
        balances.getString("${balanceKey}_drop_$selected", null) ?: "0"
    } else null
    // associate keeps insertion order, so daily runs newest first, matching the offsets 0 until
    // horizon.
    val daily = sampleDays.keys.map { date ->
        date to Totals.from(byDay[date].orEmpty())
    }
    // Only the Refresh button updates this timestamp; the background polling leaves it unchanged.
    var checkedAt by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val successColor = Color(0xFF25845A)
    val failureColor = MaterialTheme.colorScheme.error

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Analytics Center", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Refreshed ${checkLabel.format(Instant.ofEpochMilli(checkedAt))}",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            TextButton({
                // Forces an immediate recompute of every revision-keyed value without waiting for
                // the next poll.
                revision++
                checkedAt = System.currentTimeMillis()
            }) { Text("Refresh") }
        }

        Card {
            Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Daily operations", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    TextButton({
                        // The platform picker uses zero-based months, hence the minus one when
                        // opening and the plus one in the callback.
                        DatePickerDialog(
                            context,
                            { _, year, month, day ->
                                selectedDayKey = LocalDate.of(year, month + 1, day).toString()
                            },
                            selected.year,
                            selected.monthValue - 1,
                            selected.dayOfMonth,
                        ).apply {
                            // Caps the picker at the current moment so future days cannot be
                            // chosen.
                            datePicker.maxDate = System.currentTimeMillis()
                        }.show()
                    }) { Text("Pick date") }
                }
                Text(
                    selected.format(selectedDayLabel),
                    style = MaterialTheme.typography.labelMedium,
                )
                if (selectedTotals.total == 0) {
                    Text("No executions on this day.", style = MaterialTheme.typography.bodySmall)
                } else {
                    Text(
                        "${selectedTotals.total} executions · ${selectedTotals.success} successful · ${selectedTotals.failed} failed",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "${selectedTotals.rate()} success rate · $selectedClients unique clients",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Metric("Observed airtime drop", selectedDrop?.let { "KSh $it" } ?: "—")
                // Resetting to null makes the card follow today again.
                if (selected != today) TextButton({ selectedDayKey = null }) { Text("Today") }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip stores its day count in period; 0 stands for all time.
            listOf(
                7 to "7 days",
                30 to "30 days",
                0 to "All time",
            ).forEach { (days, label) ->
                FilterChip(selected = period == days, onClick = { period = days }, label = { Text(label) })
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Stat("Executions", overall.total.toString(), Modifier.weight(1f))
            Stat("Success rate", overall.rate(), Modifier.weight(1f))
            Stat("Failed", overall.failed.toString(), Modifier.weight(1f))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Purchases are successful runs within the period, not counted per offer.
            Stat("Purchases", successful.size.toString(), Modifier.weight(1f))
            Stat("Unique clients", clientCount(successful).toString(), Modifier.weight(1f))
            // Counts active catalog offers regardless of the chosen period.
            Stat("Active plans", offers.count { it.active }.toString(), Modifier.weight(1f))
        }

        Card {
            Column(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text("Airtime available", style = MaterialTheme.typography.titleSmall)
                // Slot is zero-based in preferences, so slot 0 is shown as SIM 1.
                Metric("Selected SIM", if (subscription >= 0 && slot >= 0) "SIM ${slot + 1}" else "No SIM selected")
                Metric("Last checked balance", latestBalance?.let { "KSh $it" } ?: "No balance checked")
                // The default 0 means no check has been stored for this key, so the timestamp line
                // is hidden.
                if (latestBalanceCheckedAt > 0) {
                    Text(
                        "Checked ${checkLabel.format(Instant.ofEpochMilli(latestBalanceCheckedAt))}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        Card {
            Column(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text("Execution trend", style = MaterialTheme.typography.titleSmall)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("● Successful", color = successColor, style = MaterialTheme.typography.labelSmall)
                    Text("● Failed", color = failureColor, style = MaterialTheme.typography.labelSmall)
                }
                // With every day empty the chart is skipped, so the first and last calls below
                // always see a non-empty list.
                if (daily.all { it.second.total <= 0 }) {
                    Text("No executions in this period.", style = MaterialTheme.typography.bodySmall)
                } else {
                    // Oldest day first, so bars run left to right in time.
                    val trendDays = daily.asReversed()
                    // The tallest stacked bar sets the scale; the floor of 1 keeps the divisions
                    // below away from zero.
                    val max = trendDays.maxOf { it.second.success + it.second.failed }.coerceAtLeast(1)
                    Canvas(Modifier.fillMaxWidth().height(80.dp)) {
                        // Each day gets an equal slot: 30 days across 300 px gives 10 px per slot,
                        // with a 7.2 px bar starting 1.4 px in, leaving equal margins.
                        val slotWidth = size.width / trendDays.size
                        trendDays.forEachIndexed { index, (_, day) ->
                            val successHeight = size.height * day.success / max
                            // For example, with max 8 and height 80, a day with 2 failures gets a
                            // 20 px segment.
                            val failureHeight = size.height * day.failed / max
                            val left = index * slotWidth + slotWidth * 0.14f
                            drawRect(successColor, Offset(left, size.height - successHeight), Size(slotWidth * 0.72f, successHeight))
                            // The failure segment sits on top of the success segment, so the bar's
                            // full height is success plus failed.
                            drawRect(failureColor, Offset(left, size.height - successHeight - failureHeight), Size(slotWidth * 0.72f, failureHeight))
                        }
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Only the oldest and newest days are labelled, at the two ends of the
                        // chart.
                        Text(
                            trendDays.first().first.format(dateLabel),
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(
                            trendDays.last().first.format(dateLabel),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }

        Card {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text("Execution health", style = MaterialTheme.typography.titleSmall)
                Metric("Successful", overall.success.toString())
                Metric("Failed / timed out / cancelled", overall.failed.toString())
                // Whatever is neither success nor failure is shown as the remainder of the total.
                Metric("Other / in progress", (overall.total - overall.success - overall.failed).toString())
            }
        }

        Card {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text("Offer performance", style = MaterialTheme.typography.titleSmall)
                if (offerPerformance.isEmpty()) Text("No offers recorded.", style = MaterialTheme.typography.bodySmall)
                // A divider precedes every entry, including the first, separating it from the
                // heading.
                offerPerformance.forEach { (name, totals) ->
                    HorizontalDivider()
                    Metric(name, totals.rate())
                    Text(
                        "${totals.total} executions · ${totals.success} purchases · ${totals.failed} failed",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * All day boundaries and timestamps on this screen use Nairobi time, whatever the device zone is.
 */
private val kenyaTime: ZoneId = ZoneId.of("Africa/Nairobi")
private val dateLabel: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH)
private val selectedDayLabel: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH)
/**
 * Epoch-millisecond instants need a zone to be formatted, which withZone provides.
 */
private val checkLabel: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.ENGLISH).withZone(kenyaTime)

/**
 * Buckets a transaction by the calendar day of its createdAt time in Nairobi.
 */
private fun dayOf(transaction: Transaction) =
    Instant.ofEpochMilli(transaction.createdAt).atZone(kenyaTime).toLocalDate()

// Counts distinct recipients; local numbers starting with 0 are rewritten with the 254 prefix.
private fun clientCount(records: List<Transaction>): Int =
    records.mapNotNull { transaction ->
        transaction.recipient.filter(Char::isDigit).takeIf { it.isNotEmpty() }?.let { digits ->
            when {
                // For example "0700 111 222" keeps its digits "0700111222" and becomes
                // "254700111222", so the same number written with or without the country code
                // counts once.
                digits.length == 10 && digits.startsWith("0") -> "254${digits.drop(1)}"
                else -> digits
            }
        }
    }.distinct().count()

/**
 * Label on the left taking the spare width, with the value in semibold at the right edge.
 */
@Composable
private fun Metric(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Small card with a label over a large value; callers pass weight modifiers so a row splits its
 * width evenly.
 */
@Composable
private fun Stat(label: String, value: String, modifier: Modifier) {
    Card(modifier) {
        Column(Modifier.fillMaxWidth().padding(9.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(label, style = MaterialTheme.typography.labelSmall)
            Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
    }
}
