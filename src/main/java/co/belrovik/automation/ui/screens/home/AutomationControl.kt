/*
 * Draws a control panel whose status text, start surface and pause button all follow the caller's
 * started flag. It keeps no state of its own: a long press calls onStart, a pause click calls
 * onPause, and only the caller flipping started changes what is shown.
 */
package co.belrovik.automation.ui.screens.home

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Hold-to-start safety plus an explicit pause control. */
@Composable
fun AutomationControl(
    started: Boolean,
    onStart: () -> Unit,
    onPause: () -> Unit,
) {
    DashboardPanel(title = "Automation Control") {
        Text(
            text = if (started) "Started (preview only)" else "Not configured",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Starting requires a long press so a stray tap cannot activate automation.
            val holdStart = remember(started, onStart) {
                // Remembered with started and onStart as keys, so the handler is rebuilt with
                // their current values whenever either changes.
                PointerInputEventHandler {
                    // Only onLongPress is given, so plain taps do nothing, and a long press after
                    // starting is ignored.
                    detectTapGestures(onLongPress = { if (!started) onStart() })
                }
            }

            // The Surface has no onClick, so the pointer handler is its only input; the
            // pointerInput keys restart detection when started or the handler changes.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp)
                    .pointerInput(started, holdStart),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(if (started) "Started" else "Hold to Start", fontWeight = FontWeight.Bold)
                }
            }

            // Enabled only while started, so pause cannot be clicked before start; nothing here
            // sets started back to false.
            Button(
                onClick = onPause,
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp),
                enabled = started,
            ) { Text("PAUSE") }
        }

        Text(
            "Hold Start to prevent accidental activation.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
