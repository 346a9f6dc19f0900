/*
 * Schedules offer sales and deferred receipt replays as wake-up alarms, and keeps each pending
 * item as a JSON row keyed by its id in its own SharedPreferences file. create, linkFailed and
 * cancel write schedule rows and arm or drop their alarms. restore re-arms active rows or runs
 * overdue ones, and fire runs a due schedule, either submitting a new sale or retrying a linked
 * settled transaction. Receipts take a parallel path through deferReceipt, restoreReceipts and
 * fireReceipt, with ScheduledOfferReceiver as the broadcast target for both kinds.
 */
package co.belrovik.automation.engine.execution

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import co.belrovik.automation.engine.messages.CustomerSms
import co.belrovik.automation.engine.messages.MpesaAutomation
import co.belrovik.automation.engine.messages.MpesaInbox
import co.belrovik.automation.engine.offers.OfferCatalogStore
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlin.math.max
import org.json.JSONObject

object OfferScheduler {
    /**
     * Daily repeats are computed in this zone, so a schedule keeps its local wall-clock time.
     */
    val zone: ZoneId = ZoneId.of("Africa/Nairobi")
    private fun alarms(app: Context) = requireNotNull(app.getSystemService(AlarmManager::class.java))
    private fun prefs(app: Context) = app.getSharedPreferences("bingwa_scheduled_offers", Context.MODE_PRIVATE)

    /**
     * Before Android 12, exact alarms need no special access, so only newer versions ask
     * AlarmManager whether the app may schedule them.
     */
    fun ready(app: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms(app).canScheduleExactAlarms()

    /**
     * PendingIntent matching compares Intent data, so this URI suffix keeps one id's alarm from
     * replacing another's even though every call uses request code 0.
     */
    private fun intent(app: Context, id: String): Intent =
        Intent(app, ScheduledOfferReceiver::class.java).setData(Uri.parse("belrovik-schedule://sale/$id"))

    private fun deferred(app: Context) = app.getSharedPreferences("bingwa_deferred_receipts", Context.MODE_PRIVATE)

    /** Saves a receipt to be replayed at [due] and arms its alarm. */
    internal fun deferReceipt(app: Context, id: String, offerId: String, due: Long): Boolean {
        val row = JSONObject().put("offer", offerId).put("due", due).toString()
        // commit writes synchronously and reports failure, and the alarm is armed only after the
        // row is persisted, so restoreReceipts can rebuild it; the same id overwrites an earlier
        // row.
        if (!deferred(app).edit().putString(id, row).commit()) return false
        armReceipt(app, id, due)
        return true
    }

    private fun armReceipt(app: Context, id: String, due: Long) {
        // The receipt- prefix keeps receipt alarms apart from sale alarms, and FLAG_UPDATE_CURRENT
        // reuses the PendingIntent for the same id, so re-arming moves the alarm instead of adding
        // a second one.
        val operation = PendingIntent.getBroadcast(app, 0, intent(app, "receipt-$id"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        try {
            // Without exact access, or when the system throws SecurityException anyway, this falls
            // back to an inexact alarm so the receipt still fires.
            if (ready(app)) alarms(app).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, operation)
            else alarms(app).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, operation)
        } catch (_: SecurityException) {
            alarms(app).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, operation)
        }
    }

    internal fun restoreReceipts(app: Context) =
        deferred(app).all.forEach { (id, value) ->
            val due = runCatching { JSONObject(value as String).getLong("due") }.getOrNull() ?: return@forEach
            // Overdue receipts are moved to one second from now; for example, a due time an hour
            // in the past becomes now + 1000 ms, so no alarm is set in the past.
            armReceipt(app, id, max(due, System.currentTimeMillis() + 1000))
        }

    internal fun fireReceipt(app: Context, id: String) {
        val preferences = deferred(app)
        val raw = preferences.getString(id, null) ?: return
        val saved = JSONObject(raw)
        val now = System.currentTimeMillis()
        val due = saved.getLong("due")
        // An alarm that arrives early just re-arms for the saved time.
        if (due > now) return armReceipt(app, id, due)
        MpesaInbox(app).use { mpesaInbox ->
            val message = mpesaInbox.historyMessage(id) ?: return preferences.edit().remove(id).commit().let {}
            if (!mpesaInbox.canMatch(id)) return preferences.edit().remove(id).commit().let {}
            MpesaAutomation.onLiveMessage(app, mpesaInbox, id, message.body, saved.getString("offer"))
            // Once the receipt can no longer be matched it is dropped.
            if (!mpesaInbox.canMatch(id)) {
                preferences.edit().remove(id).commit()
                return
            }
            // If the row changed while the message was processed, the newer row is kept and no
            // retry is queued.
            if (preferences.getString(id, null) != raw) return
            // Still unmatched and unchanged: try again in five minutes.
            deferReceipt(app, id, saved.getString("offer"), now + 300_000)
        }
    }

    private fun decode(row: String): ScheduledOffer? = runCatching {
        val json = JSONObject(row)
        // A missing note or parentId reads as an empty string, a missing parentState as FAILED and
        // a missing parentChanged as -1; a missing required key makes the whole row null.
        ScheduledOffer(
            id = json.getString("id"),
            offerId = json.getString("offer"),
            phone = json.getString("phone"),
            slot = json.getInt("slot"),
            due = json.getLong("due"),
            daily = json.getBoolean("daily"),
            active = json.getBoolean("active"),
            note = json.optString("note"),
            parentId = json.optString("parentId"),
            parentState = json.optString("parentState", "FAILED"),
            parentChanged = json.optLong("parentChanged", -1L),
        )
    }.getOrNull()

    /**
     * Undecodable rows are dropped, and the results are ordered by due time, earliest first.
     */
    fun list(app: Context): List<ScheduledOffer> = prefs(app).all.values
        .mapNotNull { (it as? String)?.let(::decode) }
        .sortedBy { it.due }

    /**
     * Replaces any earlier row with the same id and returns the synchronous commit result.
     */
    private fun store(app: Context, entry: ScheduledOffer): Boolean =
        prefs(app).edit().putString(entry.id, JSONObject()
            .put("id", entry.id)
            .put("offer", entry.offerId)
            .put("phone", entry.phone)
            .put("slot", entry.slot)
            .put("due", entry.due)
            .put("daily", entry.daily)
            .put("active", entry.active)
            .put("note", entry.note)
            .put("parentId", entry.parentId)
            .put("parentState", entry.parentState)
            .put("parentChanged", entry.parentChanged)
            .toString()).commit()

    @Synchronized
    fun create(
        app: Context,
        offerId: String,
        phone: String,
        slot: Int,
        due: Long,
        daily: Boolean,
        failedTransactionId: String? = null,
        // Called once the entry is saved; false or an exception deactivates it.
        onCreated: ((ScheduledOffer) -> Boolean)? = null,
    ): String? {
        // Returns null on success and a user-facing message otherwise; every check here runs
        // before anything is stored.
        if (!ready(app)) return "Allow exact alarms first."
        if (due <= System.currentTimeMillis()) return "Choose a future time."
        val normalized = phone.trim()
        // Accepts a 254, +254 or 0 prefix followed by 1 or 7 and eight more digits; +254712345678
        // is stored as 0712345678, built from its last nine digits.
        if (!normalized.matches(Regex("(?:\\+?254|0)[17][0-9]{8}"))) return "Enter a valid Kenyan mobile number."
        // Retries get a fixed id per transaction, so scheduling the same transaction again
        // overwrites its row, and the duplicate check below skips that same id.
        val scheduleId = failedTransactionId?.let { "failed-retry:$it" }
            ?: UUID.randomUUID().toString()
        val parent = failedTransactionId?.let { ExecutionQueueRegistry.get(app).transaction(it) }
        // A transaction that is still executing or queued, or one the registry does not know,
        // cannot be scheduled for retry.
        if (failedTransactionId != null &&
            (parent == null || parent.status in setOf(TransactionStatus.EXECUTING, TransactionStatus.QUEUED))
        ) {
            return "Only a settled transaction can be scheduled."
        }
        if (parent != null && list(app).any { it.active && it.transactionId == parent.id && it.id != scheduleId }) {
            return "This transaction already has a schedule."
        }
        val entry = ScheduledOffer(
            id = scheduleId,
            offerId = offerId,
            phone = "0${normalized.takeLast(9)}",
            slot = slot,
            due = due,
            daily = daily,
            parentId = parent?.id.orEmpty(),
            parentState = parent?.status?.name ?: "FAILED",
            parentChanged = parent?.stateChangedAt ?: -1L,
        )
        if (!store(app, entry)) return "Could not save schedule."
        // The row is saved before the callback runs, so a failed reservation leaves an inactive
        // record with a note instead of no record.
        if (onCreated != null && runCatching { onCreated(entry) }.getOrDefault(false).not()) {
            store(app, entry.copy(active = false, note = "Receipt reservation failed"))
            return "This receipt was already matched; the schedule was not started."
        }
        // If arming fails, the row stays active with a note, so a later restore can arm it once
        // access is granted.
        if (!arm(app, entry)) {
            store(app, entry.copy(note = "Waiting for exact alarm access"))
            return "Saved. Allow exact alarms to activate it."
        }
        // The offer name falls back to empty when the offer is not in the catalog.
        val offerName = OfferCatalogStore(app).all().firstOrNull { it.id == offerId }?.name.orEmpty()
        CustomerSms.onScheduled(app, entry.id, offerId, entry.phone, slot, due, offerName)
        return null
    }

    /** Links an active one-off schedule without a parent to a matching failed transaction. */
    @Synchronized
    fun linkFailed(app: Context, scheduleId: String, transactionId: String): Boolean {
        val schedules = list(app)
        val current = schedules.firstOrNull {
            // Retry schedules and schedules that already have a parent are excluded, so a schedule
            // is linked at most once.
            it.active && !it.daily && it.id == scheduleId && it.parentId.isBlank() && !it.id.startsWith("failed-retry:")
        } ?: return false
        val transaction = ExecutionQueueRegistry.get(app).transaction(transactionId) ?: return false
        // The transaction must be a failed run of the same offer on the same SIM slot, sent to a
        // number with the same last nine digits, so 0712345678 and +254712345678 match.
        val matchesSchedule = transaction.status == TransactionStatus.FAILED &&
            transaction.offerId == current.offerId &&
            transaction.simSlot == current.slot &&
            transaction.recipient.takeLast(9) == current.phone.takeLast(9)
        // Linking is also refused when any active schedule already points at this transaction.
        if (!matchesSchedule || schedules.any { it.active && it.transactionId == transaction.id }) return false
        return store(app, current.copy(
            parentId = transaction.id,
            parentState = transaction.status.name,
            parentChanged = transaction.stateChangedAt ?: -1L,
        ))
    }

    private fun arm(app: Context, entry: ScheduledOffer): Boolean {
        // Unlike armReceipt, there is no inexact fallback; false lets callers record that the
        // schedule is waiting.
        if (!ready(app)) return false
        val operation = PendingIntent.getBroadcast(
            app,
            0,
            intent(app, entry.id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return try {
            alarms(app).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, entry.due, operation)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    @Synchronized
    fun restore(app: Context) {
        // Future entries are re-armed, and overdue ones run at once through fire under the same
        // lock.
        list(app).filter { it.active }.forEach { entry ->
            if (entry.due > System.currentTimeMillis()) arm(app, entry) else fire(app, entry.id)
        }
    }

    @Synchronized
    fun cancel(app: Context, id: String) {
        val entry = list(app).firstOrNull { it.id == id } ?: return
        // Cancellation keeps the row as inactive history, and the alarm is cancelled only after
        // that write succeeds.
        if (!store(app, entry.copy(active = false, note = "Schedule cancelled"))) return
        val operation = PendingIntent.getBroadcast(
            app,
            0,
            intent(app, id),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a schedule that
        // was never armed is left alone.
        operation?.let { alarms(app).cancel(it) }
    }

    @Synchronized
    fun fire(app: Context, id: String) {
        // Unknown and inactive ids are ignored, so a late alarm for a cancelled schedule does
        // nothing.
        val entry = list(app).firstOrNull { it.id == id && it.active } ?: return
        val now = System.currentTimeMillis()
        if (entry.due > now) {
            arm(app, entry)
            return
        }
        val queue = ExecutionQueueRegistry.get(app)
        // Plain schedules submit a new sale, while linked retries fall through to the parent check
        // below.
        if (entry.parentId.isBlank() && !entry.id.startsWith("failed-retry:")) {
            val offer = OfferCatalogStore(app).all().firstOrNull { it.id == entry.offerId && it.active }
            val scheduledConflict = queue.pendingScheduledSale(entry.id)
            // The first matching case wins: an existing transaction or a pending earlier run
            // blocks a second submission, and the chosen text becomes the schedule's note.
            val note = when {
                queue.transaction(entry.transactionId) != null -> "Sent to Transactions"
                scheduledConflict -> "Previous scheduled run is still pending review"
                offer == null -> "Offer is disabled or unavailable"
                else -> when (val result = queue.submit(offer, entry.phone, entry.slot, entry.transactionId)) {
                    is PreparedExecutionQueue.Submission.Accepted -> "Sent to Transactions"
                    is PreparedExecutionQueue.Submission.Rejected -> result.reasons.joinToString(". ")
                }
            }
            if (entry.daily) {
                val time = Instant.ofEpochMilli(entry.due).atZone(zone).toLocalTime()
                val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
                // The next run keeps the original local time: a schedule due at 08:00 and fired at
                // 08:00:05 moves to 08:00 tomorrow, and after a long gap it lands on the next
                // 08:00 after now, without replaying missed days.
                var nextDue = today.atTime(time).atZone(zone).toInstant().toEpochMilli()
                if (nextDue <= now) nextDue = today.plusDays(1).atTime(time).atZone(zone).toInstant().toEpochMilli()
                val next = entry.copy(due = nextDue, note = note)
                // The schedule is re-armed only if its new row was saved.
                if (store(app, next)) arm(app, next)
            } else {
                store(app, entry.copy(active = false, note = note))
            }
            MpesaAutomation.resume(app)
            return
        }
        val linked = queue.transaction(entry.transactionId)
        // The retry only runs while the parent is still in the state recorded when it was linked.
        val identityMatches = linked != null && linked.status.name == entry.parentState &&
            (entry.parentChanged < 0 || linked.stateChangedAt == entry.parentChanged)
        // A parentChanged below zero skips the timestamp comparison, so only the status name is
        // checked.
        val result = if (!identityMatches) {
            "Transaction has already changed state"
        } else {
            // The string passed here is built from the schedule id and due time, so each alarm run
            // passes a different value.
            when (val submission = queue.retryTerminal(entry.transactionId, "alarm-${entry.id}-${entry.due}", true)) {
                is PreparedExecutionQueue.Submission.Accepted -> "Sent to execution"
                is PreparedExecutionQueue.Submission.Rejected -> submission.reasons.joinToString(". ")
            }
        }
        // A retry runs once: the entry is stored as inactive with the outcome, then automation
        // resumes and a dispatch is requested.
        store(app, entry.copy(active = false, note = result))
        MpesaAutomation.resume(app)
        ExecutionQueueRegistry.dispatcher(app).requestDispatch()
    }
}
