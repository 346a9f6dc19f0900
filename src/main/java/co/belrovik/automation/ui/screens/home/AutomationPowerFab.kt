/*
 * Draws a round power button that shows whether the M-PESA automation engine is on (green) or
 * paused (red), and lets the user toggle it or inspect its status. A long press starts the engine
 * at once, but pausing goes through a confirmation dialog first. A tap opens a status dialog whose
 * text is rebuilt whenever the integer counter statusRevision changes. Turning the engine on also
 * walks the user through notification permission or notification settings, and each step of that
 * flow bumps the counter so the status text stays current.
 */
package co.belrovik.automation.ui.screens.home

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.messages.MpesaAutomation
import kotlinx.coroutines.delay

@Composable
fun AutomationPowerFab() {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // Read from MpesaAutomation only when first remembered for this appContext; after that it
    // changes only through setEnabled.
    var automationOn by remember(appContext) { mutableStateOf(MpesaAutomation.enabled(appContext)) }
    var showStatus by remember { mutableStateOf(false) }
    var confirmPause by remember { mutableStateOf(false) }
    // Holds no meaning of its own: it only invalidates the remembered status text, and is bumped
    // by the permission result, by setEnabled and by the polling loop.
    var statusRevision by remember { mutableIntStateOf(0) }

    // The result callback ignores whether the permission was granted; in both cases it refreshes
    // the status and calls MpesaAutomation.showStatus.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { statusRevision++; MpesaAutomation.showStatus(appContext) },
    )

    // Branches are tried in order: request the runtime permission if it is missing, else open the
    // app's notification settings if MpesaAutomation reports notifications blocked, else just show
    // the status.
    fun requestNotifications() {
        // Below API 33 (TIRAMISU) the version check fails, so permissionMissing is false and the
        // flow falls through to the blocked check.
        val permissionMissing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        if (permissionMissing) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else if (MpesaAutomation.notificationBlocked(appContext)) {
            context.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName),
            )
        } else {
            MpesaAutomation.showStatus(appContext)
        }
    }

    fun setEnabled(value: Boolean) {
        MpesaAutomation.setEnabled(appContext, value)
        // The state is read back from MpesaAutomation rather than copied from value, so the button
        // and toast reflect whatever was actually stored.
        automationOn = MpesaAutomation.enabled(appContext)
        Toast.makeText(
            context,
            if (automationOn) "M-PESA automation turned on" else "M-PESA automation turned off",
            Toast.LENGTH_SHORT,
        ).show()
        // Only enabling starts the notification flow; pausing never prompts.
        if (automationOn) requestNotifications()
        statusRevision++
    }

    if (confirmPause) {
        AlertDialog(
            onDismissRequest = { confirmPause = false },
            confirmButton = { TextButton({ confirmPause = false; setEnabled(false) }) { Text("Pause") } },
            dismissButton = { TextButton({ confirmPause = false }) { Text("Cancel") } },
            title = { Text("Pause automatic offers?") },
            text = { Text("Bingwa will stop reading new M-PESA messages until you turn it on again. Selling, chat, purchases and manual fallbacks will be restricted.") },
        )
    }

    // Refresh the status text periodically while the status dialog is open.
    LaunchedEffect(showStatus) {
        // The State is re-read on each pass, and the effect is also cancelled when showStatus
        // changes; with a 750 ms delay, a dialog left open for 3 seconds rebuilds its text about
        // four times.
        while (showStatus) {
            statusRevision++
            delay(750)
        }
    }

    if (showStatus) {
        // Keyed on automationOn as well, so toggling the engine rebuilds the text even if the
        // counter has not moved.
        val status = remember(statusRevision, automationOn) {
            buildString {
                append(MpesaAutomation.statusText(appContext))
                if (automationOn && MpesaAutomation.notificationBlocked(appContext)) {
                    append("\n\nNotifications are disabled for Bingwa or its M-PESA listener channel.")
                }
            }
        }
        AlertDialog(
            onDismissRequest = { showStatus = false },
            confirmButton = { TextButton({ showStatus = false }) { Text("Done") } },
            dismissButton = {
                TextButton({
                    // While notifications are blocked, this button runs the request flow but keeps
                    // the dialog open, so the polled text can show the outcome.
                    if (automationOn && MpesaAutomation.notificationBlocked(appContext)) requestNotifications() else showStatus = false
                }) {
                    Text(if (automationOn && MpesaAutomation.notificationBlocked(appContext)) "Allow notifications" else "Close")
                }
            },
            title = { Text("M-PESA engine status") },
            text = { Text(status + "\n\nHold the power button to ${if (automationOn) "pause" else "start"} the engine.") },
        )
    }

    // Colour and accessibility label are both taken from this one snapshot, so they always agree.
    val active = automationOn
    val statusLabel = if (active) "M-PESA automation on. Hold to pause." else "M-PESA automation paused. Hold to start."
    // pointerInput is keyed on automationOn so the long-press handler restarts and reads the current
    // state.
    Surface(
        modifier = Modifier
            .size(46.dp)
            .semantics { contentDescription = statusLabel }
            .pointerInput(automationOn) {
                // Long press toggles the engine, a tap shows its status.
                detectTapGestures(
                    onLongPress = {
                        if (automationOn) confirmPause = true else setEnabled(true)
                    },
                    onTap = { showStatus = true },
                )
            },
        shape = CircleShape,
        color = if (active) Color(0xFF16A34A) else Color(0xFFDC2626),
        shadowElevation = 6.dp,
    ) {
        // No description here, because the Surface's semantics already carry statusLabel.
        Icon(
            imageVector = Icons.Default.PowerSettingsNew,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.padding(10.dp),
        )
    }
}
