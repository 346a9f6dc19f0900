/*
 * Shows today's activity on the home screen by merging execution records from the prepared queue
 * with payment receipts from the inbox that no execution has claimed. A loop started by
 * LaunchedEffect reloads receipts on the IO dispatcher, the ids of active schedules and the
 * filtered executions once a second, and each change of state rebuilds the merged, time-sorted
 * list. Receipts and executions live in separate state, so a failed receipt load still leaves the
 * executions visible. The day window and every displayed clock time use one fixed zone, shared by
 * the loop, savedExecutions and the row formatter.
 */
package co.belrovik.automation.ui.screens.home

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.OfferScheduler
import co.belrovik.automation.engine.execution.PreparedExecutionQueue
import co.belrovik.automation.engine.execution.PurchaseOutcome
import co.belrovik.automation.engine.execution.Transaction
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.MpesaInbox
import co.belrovik.automation.engine.messages.RecentPaymentReceipt
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Day boundaries and displayed times use this zone instead of the device zone, so "today" does not
 * depend on the phone's time-zone setting.
 */
private val homeTimeZone: ZoneId = ZoneId.of("Africa/Nairobi")

/**
 * Today's executions together with the payment receipts that are not linked to any of them,
 * newest first, at most 15 rows.
 */
@Composable
fun RecentTransactions(
    onOpen: (String) -> Unit = {},
    onViewAll: () -> Unit = {},
) {
    val context = LocalContext.current
    // Remembered per context so the registry lookup is not repeated on every recomposition.
    val queue = remember(context) { ExecutionQueueRegistry.get(context) }
    var scheduledIds by remember { mutableStateOf(setOf<String>()) }
    // Loaded once during first composition so executions appear before the first loop tick; keying
    // on the queue reloads the list if a different queue is returned.
    var executions by remember(queue) { mutableStateOf(savedExecutions(queue)) }
    // Null means the first load has not finished; wrapping the list in a Result lets the
    // empty-state text tell a failed load apart from a day with no receipts.
    var receipts by remember(context) { mutableStateOf<Result<List<RecentPaymentReceipt>>?>(null) }
    // The effect restarts when the context or queue changes, and the loop stops when the
    // composable leaves composition because delay is cancellable.
    LaunchedEffect(context, queue) {
        // Refresh receipts, active schedules and today's executions once a second.
        while (true) {
            // runCatching turns any exception from the inbox into a failure value, so the loop
            // keeps running and simply tries again on the next tick.
            receipts = withContext(Dispatchers.IO) {
                val today = LocalDate.now(homeTimeZone)
                // The window runs from this midnight, inclusive, to the next midnight, exclusive,
                // matching the bounds used by savedExecutions.
                val start = today.atStartOfDay(homeTimeZone).toInstant().toEpochMilli()
                val end = today.plusDays(1).atStartOfDay(homeTimeZone).toInstant().toEpochMilli()
                runCatching { MpesaInbox(context).use { it.unlinkedPayments(start, end) } }
            }
            // Only active schedules count; their transaction ids switch an execution's icon to
            // queued and its label to "Scheduled".
            scheduledIds = OfferScheduler.list(context)
                .filter { it.active }
                .map { it.transactionId }
                .toSet()
            executions = savedExecutions(queue)
            delay(1_000)
        }
    }
    // Receipts already linked to an execution are shown through that execution.
    val linkedReceiptIds = executions.mapNotNull { PurchaseOutcome.receiptId(it.id) }.toSet()
    // For example, 12 executions plus 6 unlinked receipts make 18 entries, which are sorted newest
    // first, after which the 3 oldest are dropped.
    val recent = executions.map { RecentEntry.Execution(it) }
        .plus(
            receipts?.getOrNull().orEmpty()
                .filter { it.id !in linkedReceiptIds }
                .map { RecentEntry.Receipt(it) }
        )
        .sortedByDescending { it.time }
        .take(15)

    Row(Modifier.fillMaxWidth().heightIn(min = 32.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Recent Transactions", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        TextButton(onClick = onViewAll, contentPadding = PaddingValues(horizontal = 4.dp)) {
            Text("⤢ View All", style = MaterialTheme.typography.labelSmall)
        }
    }

    // The message depends on the receipt state: null before the first load, a failure while
    // retrying, and otherwise no activity; if executions exist, the rows are shown even when
    // receipts failed to load.
    if (recent.isEmpty()) {
        Text(
            when {
                receipts == null -> "Loading receipts…"
                receipts?.isFailure == true -> "Could not load receipts. Retrying…"
                else -> "No transactions today"
            },
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }

    // The prefixes stop a receipt id from colliding with an execution id, and the keys keep
    // per-row remembered state, such as the preview, attached to the right row as the order
    // changes.
    for (entry in recent) key(when (entry) { is RecentEntry.Receipt -> "receipt:${entry.row.id}"; is RecentEntry.Execution -> "execution:${entry.row.id}" }) {
        when (entry) {
            is RecentEntry.Receipt -> {
                val receipt = entry.row
                // Read on every recomposition; a stored value beginning with "COMPLETE:" marks the
                // receipt as resolved, while a missing or different value leaves it shown as
                // Unmatched.
                val completed = context.getSharedPreferences("bingwa_unmatched_receipt_resolutions", Context.MODE_PRIVATE)
                    .getString(receipt.id, null)?.startsWith("COMPLETE:") == true
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { onOpen("receipt:${receipt.id}") }
                        .padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A resolved receipt reuses the success icon, so it looks the same as a
                    // succeeded execution.
                    if (completed) TransactionStatusIcon(TransactionStatus.SUCCEEDED)
                    // Glyph + color; the text still carries the status.
                    else Text("◷", color = Color(0xFF1565C0))
                    Spacer(Modifier.width(7.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            receipt.sender?.name ?: "M-PESA sender",
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The phone line appears only when the sender has one.
                        receipt.sender?.phone?.let {
                            Text(
                                it, style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The amount is printed as stored, followed by the receipt time as HH:mm
                        // in the home zone.
                        Text(
                            "KSh ${receipt.amount} · ${recentTime.format(Instant.ofEpochMilli(receipt.receivedAt))}",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Text(
                        if (completed) "SUCCESS" else "Unmatched",
                        color = if (completed) statusTint(TransactionStatus.SUCCEEDED)
                        else Color(0xFF1565C0),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }

            is RecentEntry.Execution -> {
                val transactionId = entry.row.id
                // The snapshot is cached per transaction and offer id, so it is not re-read on
                // each one-second refresh; when it is null, the raw offer id is shown instead.
                val preview = remember(transactionId, entry.row.offerId) {
                    queue.snapshot(transactionId)
                }

                Row(
                    Modifier.fillMaxWidth()
                        .clickable { onOpen(transactionId) }
                        .padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Executions with an active schedule are shown as queued.
                    TransactionStatusIcon(if (transactionId in scheduledIds) TransactionStatus.QUEUED else entry.row.status)
                    Spacer(Modifier.width(7.dp))
                    // When no customer name is set, ids with these prefixes are labelled as an
                    // M-PESA customer instead of showing the recipient.
                    val isMpesaMirror = transactionId.startsWith("mpesa-") || transactionId.startsWith("auto-mpesa-")
                    Column(Modifier.weight(1f)) {
                        Text(
                            entry.row.customerName?.takeIf { it.isNotBlank() }
                                ?: if (isMpesaMirror) "M-PESA customer" else entry.row.recipient,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 2,
                        )
                        // The timestamp uses the same fallback order as savedExecutions, so the
                        // displayed time is the one that placed the row in today's list.
                        Text(
                            "${preview?.offerName ?: entry.row.offerId} · ${recentTime.format(Instant.ofEpochMilli(entry.row.stateChangedAt ?: entry.row.finishedAt ?: entry.row.createdAt))}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // An active schedule overrides the stored status in both the icon and the
                    // label.
                    val scheduled = transactionId in scheduledIds
                    Text(
                        if (scheduled) "Scheduled" else statusLabel(entry.row.status),
                        color = if (scheduled) MaterialTheme.colorScheme.primary else statusTint(entry.row.status),
                        style = MaterialTheme.typography.labelSmall, maxLines = 1,
                    )
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
    }
}

/**
 * The zone is needed because an Instant carries none and the HH:mm fields cannot be resolved
 * without one.
 */
private val recentTime: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(homeTimeZone)

/**
 * Keeps the queue's visible transactions whose latest timestamp falls within today in the home
 * zone, taking the state change first, then the finish time, then the creation time; for example,
 * a row created at 23:50 yesterday whose state changed at 00:05 today is included.
 */
private fun savedExecutions(queue: PreparedExecutionQueue): List<Transaction> {
    val today = LocalDate.now(homeTimeZone)
    val start = today.atStartOfDay(homeTimeZone).toInstant().toEpochMilli()
    val end = today.plusDays(1).atStartOfDay(homeTimeZone).toInstant().toEpochMilli()
    return queue.visibleTransactions().filter {
        val timestamp = it.stateChangedAt ?: it.finishedAt ?: it.createdAt
        timestamp in start until end
    }
}

/**
 * Draws a ring in the status tint with a glyph inside: a check for succeeded, a cross for failed,
 * timed out or cancelled, an exclamation mark for unknown, and clock hands otherwise; all
 * coordinates are fractions of the canvas, so the icon scales with its size.
 */
@Composable
private fun TransactionStatusIcon(status: TransactionStatus) {
    val tint = statusTint(status)
    Canvas(Modifier.size(18.dp)) {
        val stroke = 2.dp.toPx()
        val w = size.width
        val h = size.height
        // At 18dp, a radius of 0.44 of the width is 7.92dp; adding half of the 2dp stroke gives
        // 8.92dp, which stays within the 9dp half-width, so the ring is not clipped.
        drawCircle(tint, w * 0.44f, Offset(w / 2, h / 2), style = Stroke(stroke))
        when (status) {
            TransactionStatus.SUCCEEDED -> {
                drawLine(tint, Offset(w * 0.25f, h * 0.51f), Offset(w * 0.44f, h * 0.68f), stroke)
                drawLine(tint, Offset(w * 0.44f, h * 0.68f), Offset(w * 0.77f, h * 0.32f), stroke)
            }
            TransactionStatus.FAILED, TransactionStatus.TIMED_OUT, TransactionStatus.CANCELLED -> {
                drawLine(tint, Offset(w * 0.34f, h * 0.34f), Offset(w * 0.66f, h * 0.66f), stroke)
                drawLine(tint, Offset(w * 0.66f, h * 0.34f), Offset(w * 0.34f, h * 0.66f), stroke)
            }
            TransactionStatus.UNKNOWN -> {
                drawLine(tint, Offset(w * 0.5f, h * 0.25f), Offset(w * 0.5f, h * 0.57f), stroke)
                // The dot of the exclamation mark has a radius of 0.65 of the stroke width, which
                // is 1.3dp at a 2dp stroke.
                drawCircle(tint, stroke * 0.65f, Offset(w * 0.5f, h * 0.75f))
            }
            else -> {
                // Clock hands for states that are still pending.
                drawLine(tint, Offset(w * 0.5f, h * 0.23f), Offset(w * 0.5f, h * 0.52f), stroke)
                drawLine(tint, Offset(w * 0.5f, h * 0.52f), Offset(w * 0.69f, h * 0.62f), stroke)
            }
        }
    }
}
