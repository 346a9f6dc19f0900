package co.belrovik.automation.ui.screens.messages

import android.content.Context
import co.belrovik.automation.engine.messages.MpesaInbox
import co.belrovik.automation.engine.messages.MpesaMessage

/** Loads the message needed by a pending review, or null if it cannot be read. */
suspend fun findReviewMessage(app: Context, reviewReceiptId: String): MpesaMessage? {
    // Any exception from opening or reading the inbox becomes null rather than reaching the
    // caller.
    return runCatching {
        MpesaInbox(app).use { inbox ->
            inbox.historyMessage(reviewReceiptId)
        }
    }.getOrNull()
}
