/*
 * Deletes a message off the main thread, then drops it from the shown list, or sets a notice if
 * deletion throws.
 */
package co.belrovik.automation.ui.screens.messages

import android.content.Context
import androidx.compose.runtime.MutableState
import co.belrovik.automation.engine.messages.MpesaMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Removes a message and shows a notice if the deletion fails. */
suspend fun removeMessage(
    app: Context,
    message: MpesaMessage,
    messages: MutableState<List<MpesaMessage>>,
    notice: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) { deleteMessage(app, message) }
        // Matching by id removes every loaded entry with that id, not only this instance.
        messages.value = messages.value.filterNot { loaded ->
            loaded.id == message.id
        }
    } catch (error: CancellationException) {
        // Rethrown so a cancelled coroutine stops instead of showing a failure notice.
        throw error
    } catch (error: RuntimeException) {
        notice.value = "Could not remove this message from Bingwa."
    }
}
