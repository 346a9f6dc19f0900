/*
 * Dispatches scheduler broadcasts on a worker thread by the last path segment of the intent's URI:
 * no segment restores both offer and receipt schedules, a "receipt-" prefix fires that receipt,
 * and any other segment fires the offer.
 */
package co.belrovik.automation.engine.execution

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles scheduler alarms: fires offers or receipts, or restores all schedules when no id is given. */
class ScheduledOfferReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val id = intent.data?.lastPathSegment
        // goAsync keeps the broadcast open after onReceive returns; the finally block below
        // finishes it even when a scheduler call throws.
        val pending = goAsync()
        Thread {
            try {
                when {
                    id == null -> {
                        OfferScheduler.restore(app)
                        OfferScheduler.restoreReceipts(app)
                    }
                    id.startsWith("receipt-") -> OfferScheduler.fireReceipt(
                        app,
                        id.removePrefix("receipt-")
                    )
                    else -> OfferScheduler.fire(app, id)
                }
            } finally {
                pending.finish()
            }
        }.start()
    }
}
