/*
 * Keeps one string per receipt id in private shared preferences; get, set and clear touch a single
 * key, with writes applied asynchronously. Pruning selects entries whose value is "COMPLETE:" plus
 * a numeric timestamp older than the cutoff, deletes those receipts from the inbox, then removes
 * their keys in one edit.
 */
package co.belrovik.automation.ui.screens.transactions

import android.content.Context
import co.belrovik.automation.engine.messages.MpesaInbox

/** Persists unmatched-receipt resolutions so they can be purged after a retention window. */
internal object UnmatchedReceiptResolution {
    private const val PREFS = "bingwa_unmatched_receipt_resolutions"

    fun get(context: Context, id: String): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(id, null)

    fun set(context: Context, id: String, value: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(id, value).apply()
    }

    fun clear(context: Context, id: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(id).apply()
    }

    /** Deletes "COMPLETE:<timestamp>" entries older than the cutoff from the inbox and from the preferences. */
    fun pruneExpired(context: Context, now: Long, retentionMs: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With now 10000 and retention 3000 the cutoff is 7000; a timestamp of 6999 expires, while
        // 7000 is kept because the test is strict.
        val cutoff = now - retentionMs
        val expired = prefs.all.mapNotNull { (id, value) ->
            val stored = value as? String ?: return@mapNotNull null
            if (!stored.startsWith("COMPLETE:")) return@mapNotNull null
            val timestamp = stored.substringAfter(':').toLongOrNull() ?: return@mapNotNull null
            id.takeIf { timestamp < cutoff }
        }
        if (expired.isEmpty()) return
        // If an inbox delete throws, the preference keys stay in place, so the next prune retries
        // them.
        MpesaInbox(context).use { inbox -> expired.forEach { inbox.delete(it) } }
        prefs.edit().apply { expired.forEach(::remove) }.apply()
    }
}
