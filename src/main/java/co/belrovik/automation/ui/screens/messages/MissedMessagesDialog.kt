/*
 * Lets the user pick a time window and scan the phone's SMS inbox for M-PESA messages, importing
 * them through MpesaInbox. The composable keeps the chosen range, menu visibility, scanning flag
 * and report text as remembered state. Scan checks READ_SMS and either scans at once or asks for
 * the permission, and the launcher callback then starts the same scan. scanMessages turns the
 * range index into start and end instants in Nairobi time, runs the import on the IO dispatcher
 * and passes back a result string through setter lambdas.
 */
package co.belrovik.automation.ui.screens.messages

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.messages.ExistingMpesaImport
import co.belrovik.automation.engine.messages.MpesaInbox
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MissedMessagesDialog(
    onDismiss: () -> Unit,
    onOpenMessages: () -> Unit,
) {
    val app = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Index into ranges. Values 0 to 3 match the when cases in scanMessages, so reordering the
    // labels changes which window each one scans.
    var range by remember { mutableIntStateOf(0) }
    var rangeMenu by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    // Stays null until a scan finishes, and is cleared when the range changes. When it is
    // non-null, the dismiss button becomes Open Messages.
    var report by remember { mutableStateOf<String?>(null) }
    val ranges = listOf("Today", "Yesterday", "Last 24 hours", "Last 7 days")

    // The callback reads range when the permission result arrives, so a grant scans whichever
    // window is selected at that moment.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) scanMessages(scope, range, { scanning = it }, app, { report = it })
        else report = "SMS read permission is needed to scan the phone inbox."
    }

    // Ignored while scanning, so tapping outside cannot close the dialog mid-scan.
    AlertDialog(
        onDismissRequest = { if (!scanning) onDismiss() },
        title = { Text("Missed M-PESA messages") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedButton(
                    onClick = { rangeMenu = !rangeMenu },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !scanning,
                ) { Text(ranges[range] + if (rangeMenu) " ▲" else " ▼") }
                if (rangeMenu) ranges.forEachIndexed { i, label ->
                    TextButton(
                        onClick = { range = i; rangeMenu = false; report = null },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(label) }
                }
                if (scanning) Text("Scanning…")
                report?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    rangeMenu = false
                    if (app.checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED)
                        scanMessages(scope, range, { scanning = it }, app, { report = it })
                    else permission.launch(Manifest.permission.READ_SMS)
                },
                enabled = !scanning,
            ) { Text("Scan") }
        },
        dismissButton = {
            TextButton(onClick = if (report != null) onOpenMessages else onDismiss, enabled = !scanning) {
                Text(if (report != null) "Open Messages" else "Close")
            }
        },
    )
}

/**
 * Example with Nairobi time at 09:30: range 0 scans 00:00 today to now, 1 scans 00:00 yesterday to
 * 00:00 today, 2 scans 09:30 yesterday to now, and 3 or any other index scans the last 7 days.
 */
private fun scanMessages(
    scope: CoroutineScope,
    range: Int,
    setScanning: (Boolean) -> Unit,
    app: Context,
    setReport: (String?) -> Unit,
) {
    val now = Instant.now()
    val nairobi = ZoneId.of("Africa/Nairobi")
    // Midnight at the start of the current day in Nairobi, whatever the device's own time zone.
    val today = now.atZone(nairobi).toLocalDate().atStartOfDay(nairobi).toInstant()
    val from = when (range) {
        0 -> today
        1 -> today.atZone(nairobi).minusDays(1).toInstant()
        2 -> now.minusSeconds(24 * 60 * 60)
        else -> now.minusSeconds(7 * 24 * 60 * 60)
    }
    // "Yesterday" stops at the start of today; other ranges run up to now.
    val end = if (range == 1) today else now.plusMillis(1)
    // Set before the coroutine starts so the buttons disable at once, not after the first
    // suspension.
    setScanning(true)
    scope.launch {
        val message = try {
            val imported = withContext(Dispatchers.IO) {
                // use closes the inbox even when scan throws, and the returned count drives the
                // report text.
                MpesaInbox(app).use { it.scan(app, from.toEpochMilli(), end.toEpochMilli(), true) }
            }
            if (imported == 0) "No new M-PESA messages imported. Existing receipts in this period were also checked."
            else "Imported $imported M-PESA message(s) and checked the selected period."
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            "Could not scan the phone inbox. Check SMS permissions."
        } finally {
            // Runs on success, failure and cancellation, so the scanning flag is always cleared
            // and startIfAllowed is always attempted.
            setScanning(false)
            ExistingMpesaImport.startIfAllowed(app)
        }
        setReport(message)
    }
}
