/*
 * Handles SMS-received broadcasts by joining the message parts into one body and routing it by
 * sender on a background thread. Messages from an M-PESA sender are recorded in an MpesaInbox and
 * passed to MpesaAutomation.onLiveMessage. Messages from any other sender go to
 * RewardSmsCommands.handle. goAsync keeps the broadcast alive until that thread calls finish.
 */
package co.belrovik.automation.engine.messages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log

/** Records an M-PESA SMS, feeds the automatic flow, and lets non-M-PESA text
 * messages run the reward SMS trigger. */
class MpesaSmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // A RuntimeException while reading the message parts drops the broadcast before goAsync is
        // called, so there is nothing to finish.
        val parts = try {
            Telephony.Sms.Intents.getMessagesFromIntent(intent)
        } catch (error: RuntimeException) {
            return
        }
        // The sender and timestamp come from the first part only; an empty parts array ends
        // handling here.
        val first = parts.firstOrNull() ?: return
        // Keep the broadcast open while a short background write finishes.
        val pending = goAsync()
        Thread {
            try {
                try {
                    // use closes the inbox once the branch ends, including after the early return
                    // below.
                    MpesaInbox(context).use { inbox ->
                        val body = parts.joinToString("") { it.messageBody ?: "" }
                        if (MpesaInbox.isMpesaSender(first.originatingAddress)) {
                            // Blank bodies are neither recorded nor processed. Parts with a null
                            // messageBody count as empty text. return@use leaves only the lambda,
                            // so the inbox still closes and finish still runs.
                            if (body.isBlank()) return@use
                            val isNew = inbox.record(
                                first.originatingAddress,
                                body,
                                System.currentTimeMillis(),
                                first.timestampMillis,
                            )
                            Log.i("BingwaAutoTrace", "Incoming M-PESA SMS received; new inbox entry=$isNew")
                            val messageId = MpesaInbox.messageId(body, first.timestampMillis)
                            // This inner catch stops an automation failure from reaching the outer
                            // catch. The message stays recorded, and a reason is saved under the
                            // same messageId.
                            try {
                                MpesaAutomation.onLiveMessage(
                                    context.applicationContext,
                                    inbox,
                                    messageId,
                                    body,
                                )
                            } catch (error: RuntimeException) {
                                inbox.saveAutomationReason(
                                    messageId,
                                    "Automatic processing encountered an error. Review in M-PESA Messages.",
                                )
                                Log.w("BingwaAutoTrace", "Automatic processing encountered an error")
                            }
                        } else {
                            RewardSmsCommands.handle(
                                context.applicationContext,
                                first.originatingAddress,
                                body,
                                first.timestampMillis,
                            )
                        }
                    }
                } catch (error: RuntimeException) {
                    // This covers failures while opening the inbox, recording the message or
                    // handling reward commands; no error detail is logged.
                    Log.w("BingwaMessages", "Could not record an incoming message.")
                }
            } finally {
                // finish runs in finally, so it also runs when the thread fails with an exception
                // that is not a RuntimeException.
                pending.finish()
            }
        }.start()
    }
}
