/*
 * Shows a rounded banner for the execution queue's payment notice. It shows a spinner while a
 * transaction is processing, then a colored outcome message for four seconds after the outcome's
 * completedAt. The notice comes as Compose state from the queue that ExecutionQueueRegistry
 * returns. The countdown is measured on the elapsed-realtime clock from completedAt, so
 * recomposing or reopening the screen does not restart it. When there is no visible outcome and no
 * processing id, nothing is drawn.
 */
package co.belrovik.automation.ui.components

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.PreparedExecutionQueue
import co.belrovik.automation.engine.execution.TransactionStatus
import kotlinx.coroutines.delay

/** Announces payment execution lifecycle changes to visible and AT users. */
@Composable
fun PaymentExecutionBanner() {
    val context = LocalContext.current.applicationContext
    val queue = remember(context) { ExecutionQueueRegistry.get(context) }
    val notice by queue.paymentExecutionNotice.collectAsState()
    val result = notice.result

    // Returns the milliseconds left in the four-second window. A result completed 1,500 ms ago
    // gives 2,500, and one completed 5,000 ms ago gives -1,000. A null result gives 0.
    fun lifetime(value: PreparedExecutionQueue.PaymentExecutionResult?): Long =
        if (value == null) 0L else 4_000L - (SystemClock.elapsedRealtime() - value.completedAt)

    // Keyed on the result, so each new result recomputes its visibility, and a result whose window
    // has already passed starts hidden.
    var terminalVisible by remember(result) { mutableStateOf(lifetime(result) > 0L) }
    LaunchedEffect(result) {
        if (terminalVisible) {
            // The remaining time is recomputed here, and the coercion covers a window that ran out
            // between state creation and effect launch.
            delay(lifetime(result).coerceAtLeast(0L))
            terminalVisible = false
        }
    }

    val terminal = if (terminalVisible) result?.status else null
    // A visible outcome takes priority over a processing id, so the spinner for a next transaction
    // appears only once the previous outcome expires.
    val active = terminal == null && notice.processingId != null
    // TIMED_OUT shares the failure text. A null message hits the Elvis return, so the banner emits
    // no layout at all.
    val message = when {
        active -> "Processing a transaction…"
        terminal == TransactionStatus.SUCCEEDED -> "Transaction successful"
        terminal == TransactionStatus.FAILED || terminal == TransactionStatus.TIMED_OUT ->
            "Transaction failed"
        terminal == TransactionStatus.CANCELLED -> "Transaction cancelled"
        terminal == TransactionStatus.UNKNOWN -> "Transaction outcome unconfirmed"
        else -> null
    } ?: return

    val scheme = MaterialTheme.colorScheme
    // Active, CANCELLED and UNKNOWN states all fall through to the secondary palette.
    val container = when (terminal) {
        TransactionStatus.SUCCEEDED -> scheme.primaryContainer
        TransactionStatus.FAILED, TransactionStatus.TIMED_OUT -> scheme.errorContainer
        else -> scheme.secondaryContainer
    }
    val content = when (terminal) {
        TransactionStatus.SUCCEEDED -> scheme.onPrimaryContainer
        TransactionStatus.FAILED, TransactionStatus.TIMED_OUT -> scheme.onErrorContainer
        else -> scheme.onSecondaryContainer
    }
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The polite live region makes accessibility services announce each message change without
        // interrupting current speech.
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = container,
            contentColor = content,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only success gets a check mark; other outcomes show the text alone.
                if (active) {
                    CircularProgressIndicator(
                        Modifier.size(14.dp), strokeWidth = 2.dp, color = content,
                    )
                } else if (terminal == TransactionStatus.SUCCEEDED) {
                    Text("✓")
                }
                Text(message, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
