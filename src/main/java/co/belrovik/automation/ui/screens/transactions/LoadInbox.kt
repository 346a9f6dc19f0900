package co.belrovik.automation.ui.screens.transactions

import android.content.Context
import androidx.compose.runtime.MutableState
import co.belrovik.automation.engine.messages.MpesaInbox
import co.belrovik.automation.engine.messages.MpesaMessage

/** Loads the Mpesa inbox history for the active filter; Success, Unmatched and Scheduled load all messages. */
internal suspend fun loadInbox(
    filter: MutableState<String>,
    context: Context,
): Result<List<MpesaMessage>> {
    // Read once so the mapping and the query see the same value even if the state changes
    // meanwhile.
    val current = filter.value
    val inboxFilter = if (current == "Success" || current == "Unmatched" || current == "Scheduled") "All" else current
    return runCatching { MpesaInbox(context).use { it.historyMessages(inboxFilter) } }
}
