/*
 * Shows three tiles counting today's transactions as success, failed and pending, and reports the
 * tapped tile's label through onStatusClick. The composable takes the execution queue's visible
 * transactions and drops any tied to an active scheduled offer. It keeps those whose latest
 * timestamp falls within today in the Africa/Nairobi zone. A separate loop reads the message inbox
 * every two seconds on the IO dispatcher and adds receipts marked complete today to the success
 * count. The per-second revision counter is the only thing that makes the queue records be
 * recomputed.
 */
package co.belrovik.automation.ui.screens.home

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.OfferScheduler
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.MpesaInbox
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun TransactionStats(onStatusClick: (String) -> Unit = {}) {
    val context = LocalContext.current
    // Keyed on context, so the registry lookup runs again only when the context changes.
    val queue = remember(context) { ExecutionQueueRegistry.get(context) }
    var revision by remember { mutableIntStateOf(0) }
    // Bumps the revision every second so today's records are recomputed.
    LaunchedEffect(queue) {
        while (true) {
            delay(1_000)
            revision++
        }
    }
    // Keyed only on revision, so without the ticker above the list would stay as it was at first
    // composition. The window is half-open: a record stamped exactly at the next midnight falls
    // outside start until end.
    val records = remember(revision) {
        val zone = ZoneId.of("Africa/Nairobi")
        val today = LocalDate.now(zone)
        val start = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // Only active schedules are excluded, so a transaction whose schedule is inactive still
        // counts here.
        val scheduledIds = OfferScheduler.list(context)
            .filter { it.active }
            .map { it.transactionId }
            .toSet()
        // The time checked is stateChangedAt, else finishedAt, else createdAt, so a record created
        // yesterday but changed today counts as today's.
        queue.visibleTransactions().filter {
            it.id !in scheduledIds &&
            (it.stateChangedAt ?: it.finishedAt ?: it.createdAt) in start until end
        }
    }
    // Starts at 0 and restarts when the context changes. Any exception while opening or reading
    // the inbox gives 0 for that pass, and the loop keeps going.
    val manualSuccess by produceState(0, context) {
        while (true) {
            // Counts inbox receipts that were resolved as complete today.
            value = withContext(Dispatchers.IO) {
                val zone = ZoneId.of("Africa/Nairobi")
                val today = LocalDate.now(zone)
                val start = today.atStartOfDay(zone).toInstant().toEpochMilli()
                val end = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
                val prefs = context.getSharedPreferences("bingwa_unmatched_receipt_resolutions", Context.MODE_PRIVATE)
                // A stored value counts only if it starts with "COMPLETE:". The text after the
                // first colon is read as epoch milliseconds. If it doesn't parse, the message's
                // receivedAt is used instead, so "COMPLETE:x" is dated by receivedAt.
                runCatching {
                    MpesaInbox(context).use { inbox ->
                        inbox.historyMessages("All").count { message ->
                            prefs.getString(message.id, null).orEmpty().let { value ->
                                value.startsWith("COMPLETE:") &&
                                    value.substringAfter(':').toLongOrNull()
                                        .let { it ?: message.receivedAt } in start until end
                            }
                        }
                    }
                }.getOrDefault(0)
            }
            // The wait starts after each pass finishes, so time spent reading the inbox adds to
            // the interval.
            delay(2_000)
        }
    }
    // Inbox resolutions are added only to success; failed and pending come from queue records
    // alone.
    val success = records.count { it.status == TransactionStatus.SUCCEEDED } + manualSuccess
    // TIMED_OUT is counted as a failure.
    val failed = records.count {
        it.status == TransactionStatus.FAILED ||
            it.status == TransactionStatus.TIMED_OUT
    }
    val pending = records.count {
        it.status == TransactionStatus.QUEUED ||
            it.status == TransactionStatus.EXECUTING
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Equal weights split the row evenly across the three tiles, and the modifier carrying
        // clickable goes to the tile's Surface, so the whole tile is the tap target.
        StatTile(
            "Success",
            success,
            Color(0xFF196B36),
            Modifier
                .weight(1f)
                .clickable { onStatusClick("Success") }
        )
        StatTile(
            "Failed",
            failed,
            Color(0xFFAE2B22),
            Modifier
                .weight(1f)
                .clickable { onStatusClick("Failed") }
        )
        StatTile(
            "Pending",
            pending,
            Color(0xFFBB7B08),
            Modifier
                .weight(1f)
                .clickable { onStatusClick("Pending") }
        )
    }
}

/**
 * Draws a rounded tile in the given background with a theme outline border, showing the count in
 * bold white before the label, which is cut to one line.
 */
@Composable
private fun StatTile(
    label: String,
    value: Int,
    background: Color,
    modifier: Modifier
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(9.dp),
        color = background,
        border = BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outline
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                value.toString(),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.width(5.dp))
            Text(
                label,
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1
            )
        }
    }
}
