/*
 * Maps each TransactionStatus to a display label, symbol and color. statusLabel lists every
 * status, so a new enum value will not compile there. statusSymbol and statusTint send EXECUTING,
 * QUEUED and any new value to their else branch.
 */
package co.belrovik.automation.ui.screens.home

import androidx.compose.ui.graphics.Color
import co.belrovik.automation.engine.execution.TransactionStatus

fun statusLabel(s: TransactionStatus) = when (s) {
    TransactionStatus.SUCCEEDED -> "SUCCESS"
    TransactionStatus.FAILED -> "FAILED"
    TransactionStatus.TIMED_OUT -> "TIMED OUT"
    TransactionStatus.UNKNOWN -> "UNKNOWN"
    TransactionStatus.CANCELLED -> "CANCELLED"
    TransactionStatus.EXECUTING -> "EXECUTING"
    // QUEUED is shown as "PENDING" rather than under its own name.
    TransactionStatus.QUEUED -> "PENDING"
}

/**
 * The cross and dash symbols are each shared by two statuses, so only the label tells them apart.
 */
fun statusSymbol(s: TransactionStatus) = when (s) {
    TransactionStatus.SUCCEEDED -> "✓"
    TransactionStatus.FAILED, TransactionStatus.TIMED_OUT -> "✕"
    TransactionStatus.UNKNOWN, TransactionStatus.CANCELLED -> "−"
    else -> "◷"
}

/**
 * The hex values are 0xAARRGGBB with FF alpha, so every tint is fully opaque.
 */
fun statusTint(s: TransactionStatus) = when (s) {
    TransactionStatus.SUCCEEDED -> Color(0xFF196B36)
    TransactionStatus.FAILED, TransactionStatus.TIMED_OUT -> Color(0xFFAE2B22)
    TransactionStatus.UNKNOWN -> Color(0xFF9B6909)
    TransactionStatus.CANCELLED -> Color.Gray
    else -> Color(0xFFBB7B08)
}
