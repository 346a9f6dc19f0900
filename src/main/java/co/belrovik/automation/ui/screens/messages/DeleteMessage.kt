/*
 * Deletes one message by its id through an inbox opened only for this call.
 */
package co.belrovik.automation.ui.screens.messages

import android.content.Context
import co.belrovik.automation.engine.messages.MpesaInbox
import co.belrovik.automation.engine.messages.MpesaMessage

/** Removes one message from Bingwa's history. */
suspend fun deleteMessage(app: Context, message: MpesaMessage) {
    // use closes the inbox even when delete throws.
    MpesaInbox(app).use { inbox ->
        inbox.delete(message.id)
    }
}
