/*
 * Reserves exclusive use of USSD for one SIM, reads that SIM's airtime balance and caches what it
 * parses. reserve runs on the main looper and checks that the slot still resolves to the given
 * subscription. Under the execution queue's monitor it then sets inProgress, but only when nothing
 * else is using USSD, and hands a Reservation to the caller, whose release clears the flag.
 * Reservation.readBalance first tries a single-shot request and falls back to a Dialer request,
 * whose reply arrives through acceptCarrierReply. Parsed balances are stored in shared
 * preferences, along with a per-day sample count and the day's total drop.
 */
package co.belrovik.automation.engine.ussd

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.PreparedExecutionQueue
import co.belrovik.automation.engine.execution.TransactionStatus
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId

/**
 * Reads the airtime balance over USSD while holding the shared execution queue's lock.
 * Single-shot requests are used first; the Dialer is used as a fallback when the carrier
 * kills the session immediately.
 */
object AirtimeBalanceRefresh {

    /**
     * Written only under the queue's monitor in reserve and release; it is volatile so other
     * threads can read it without taking the lock.
     */
    @Volatile
    var inProgress: Boolean = false
        private set
    /**
     * Listener for the single pending Dialer request; each requestDialer call replaces it, and it
     * is cleared on a match, a timeout or a dial error.
     */
    private var carrierReply: ((String, Long) -> Boolean)? = null

    /**
     * Returns false when no Dialer request is pending or when the listener declines the text.
     */
    internal fun acceptCarrierReply(text: String, eventTime: Long): Boolean = carrierReply?.invoke(text, eventTime) == true

    /**
     * done gets null on success and a message otherwise; a busy queue or inactive SIM delivers
     * reserve's message without sending anything, and the reservation is released before done
     * runs.
     */
    fun refresh(
        context: Context,
        slot: Int,
        subscriptionId: Int,
        done: (String?) -> Unit
    ) = reserve(context, slot, subscriptionId, done) { reservation ->
        reservation.readBalance { balance, reason ->
            reservation.release()
            done(if (balance != null) null else reason)
        }
    }

    class Reservation(
        private val context: Context,
        private val slot: Int,
        private val subscriptionId: Int,
        private val transport: AndroidUssdTransport,
        private val queue: PreparedExecutionQueue,
        private val handler: Handler
    ) {
        /**
         * Once true, pending timeouts and replies are ignored, and request refuses to run.
         */
        private var released = false
        /**
         * Set by the first Dialer read that gets a Response; later reads and transfers on this
         * reservation then skip the single-shot path.
         */
        private var useDialer = false

        /** Sends a transfer USSD, through the Dialer once a balance read has needed it. */
        fun sendTransfer(
            code: String,
            timeoutMs: Long,
            matches: (String) -> Boolean,
            done: (AndroidUssdTransport.Result) -> Unit
        ) {
            // matches filters replies only on the Dialer path; single-shot results reach done
            // unfiltered.
            if (useDialer) requestDialer(code, timeoutMs, matches, done) else request(code, timeoutMs, done)
        }

        /**
         * Any other resolution of the slot, errors included, counts as not on the selected SIM.
         */
        fun stillOnSelectedSim(): Boolean =
            transport.resolveSimSlot(slot) == AndroidUssdTransport.Result.Ready(subscriptionId)

        fun release() {
            // Idempotent, so the error path in reserve and a caller may both call it.
            if (released) return
            released = true
            synchronized(queue) { inProgress = false }
            // Invoked after the lock is dropped so the listener can take the queue itself.
            queue.onQueueChanged?.invoke()
        }

        fun request(code: String, timeoutMs: Long, done: (AndroidUssdTransport.Result) -> Unit) {
            // Throws IllegalStateException once the reservation is released.
            check(!released)
            if (!stillOnSelectedSim()) return done(AndroidUssdTransport.Result.Error("The selected SIM is no longer active."))
            // Whichever of the timeout and the transport reply comes first calls done; the other
            // does nothing.
            var settled = false
            val timeout = Runnable {
                if (!settled && !released) {
                    settled = true
                    done(AndroidUssdTransport.Result.Error("The carrier did not respond."))
                }
            }
            handler.postDelayed(timeout, timeoutMs)
            transport.sendSingleShot(code, subscriptionId) { result ->
                if (settled || released) return@sendSingleShot
                settled = true
                handler.removeCallbacks(timeout)
                done(result)
            }
        }

        /** Reads the balance with *144#, retrying through the Dialer when the single-shot request fails at once. */
        fun readBalance(
            timeoutMs: Long = 45_000,
            done: (BigDecimal?, String?) -> Unit
        ) {
            // The deadline is computed once, so the Dialer fallback gets only what is left. If the
            // single-shot request fails after 5 s of 45 s, 40 s remain and the fallback is capped
            // to 20 s.
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            fun finish(result: AndroidUssdTransport.Result) {
                // Only a Response with a parsable balance succeeds. An Error passes its reason
                // through, and any other outcome gets the generic message.
                val raw = (result as? AndroidUssdTransport.Result.Response)?.text
                val balance = raw?.let { parseBalance(it) }
                if (balance != null) recordBalance(context, slot, subscriptionId, balance)
                done(
                    balance?.toBigDecimalOrNull(),
                    if (balance == null) (result as? AndroidUssdTransport.Result.Error)?.reason
                        ?: "The carrier response did not contain an airtime balance." else null
                )
            }
            fun readThroughDialer() {
                val remaining = deadline - SystemClock.elapsedRealtime()
                if (remaining <= 0) return finish(
                    AndroidUssdTransport.Result.Error("The carrier did not return a balance in time.")
                )
                requestDialer(
                    "*144#", remaining.coerceAtMost(20_000),
                    { parseBalance(it) != null },
                    { result ->
                        if (result is AndroidUssdTransport.Result.Response) useDialer = true
                        finish(result)
                    }
                )
            }
            // Only an error with this exact prefix triggers the Dialer fallback; other errors and
            // responses finish directly.
            if (useDialer) readThroughDialer() else request("*144#", timeoutMs) { result ->
                if (result is AndroidUssdTransport.Result.Error && result.reason.startsWith("USSD request failed: -1;")) {
                    readThroughDialer()
                } else {
                    finish(result)
                }
            }
        }

        private fun requestDialer(
            code: String,
            timeoutMs: Long,
            matches: (String) -> Boolean,
            done: (AndroidUssdTransport.Result) -> Unit
        ) {
            if (released || !stillOnSelectedSim()) return done(
                AndroidUssdTransport.Result.Error("The selected SIM is no longer active.")
            )
            // Uses uptimeMillis, so eventTime must be on the same clock; replies older than the
            // dial are ignored.
            val sentAt = SystemClock.uptimeMillis()
            val timeout = Runnable {
                carrierReply = null
                done(AndroidUssdTransport.Result.Error("The carrier dialer did not confirm the request."))
            }
            // Returns true only for a matched balance reply, so the caller may consume it.
            carrierReply = { text, eventTime ->
                if (!released && eventTime >= sentAt && stillOnSelectedSim() && matches(text)) {
                    carrierReply = null
                    handler.removeCallbacks(timeout)
                    // done is posted to the main looper rather than run inside the listener call.
                    handler.post { done(AndroidUssdTransport.Result.Response(text)) }
                    // A matched reply for any code other than the balance code still completes
                    // done but reports itself as not consumed.
                    code == "*144#"
                } else {
                    false
                }
            }
            // A non-null return from the bridge is an error message; the listener is then cleared
            // and no timeout is scheduled.
            AdvancedUssdDialBridge.dialReservedAirtime(context, slot, code)?.let {
                carrierReply = null
                done(AndroidUssdTransport.Result.Error(it))
            } ?: handler.postDelayed(timeout, timeoutMs)
        }
    }

    internal fun reserve(
        context: Context,
        slot: Int,
        subscriptionId: Int,
        unavailable: (String) -> Unit,
        ready: (Reservation) -> Unit
    ) {
        val appContext = context.applicationContext
        val handler = Handler(Looper.getMainLooper())
        // Re-runs itself on the main looper so every check and reservation happens on one thread.
        if (Looper.myLooper() != handler.looper) {
            handler.post { reserve(appContext, slot, subscriptionId, unavailable, ready) }
            return
        }
        val queue = ExecutionQueueRegistry.get(appContext)
        val transport = AndroidUssdTransport(appContext)
        val activeSubscription = transport.resolveSimSlot(slot) as? AndroidUssdTransport.Result.Ready
        // A slot that does not resolve to Ready yields null here and fails the comparison as well.
        if (activeSubscription?.subscriptionId != subscriptionId) {
            unavailable("Select an active SIM in Profile or Settings.")
            return
        }
        // An active signature learning session also counts as busy.
        val learning = UssdSignatureLearning.activeOfferId() != null
        // Check-and-set under the queue's monitor, so two callers cannot both reserve.
        val reserved = synchronized(queue) {
            if (inProgress || InteractiveUssdSession.current != null || learning ||
                queue.transactions().any { it.status == TransactionStatus.EXECUTING }
            ) {
                false
            } else {
                inProgress = true
                true
            }
        }
        if (!reserved) {
            unavailable("USSD is busy. Try again when the current transaction finishes.")
            return
        }
        val reservation = Reservation(appContext, slot, subscriptionId, transport, queue, handler)
        // If ready throws a RuntimeException, the flag is released before the error propagates.
        try {
            ready(reservation)
        } catch (error: RuntimeException) {
            reservation.release()
            throw error
        }
    }

    private fun recordBalance(context: Context, slot: Int, subscriptionId: Int, balance: String) {
        val cache = context.getSharedPreferences("bingwa_airtime_balance", Context.MODE_PRIVATE)
        val key = "balance_${slot}_$subscriptionId"
        // Days roll over at midnight in the Africa/Nairobi zone, whatever the device zone.
        val today = LocalDate.now(ZoneId.of("Africa/Nairobi")).toString()
        val dayKey = "${key}_day"
        val dropKey = "${key}_drop_$today"
        val samplesKey = "${key}_samples_$today"
        val edit = cache.edit()
            .putString(key, balance)
            .putString(dayKey, today)
            .putLong("${key}_checked_at", System.currentTimeMillis())
            .putInt(samplesKey, cache.getInt(samplesKey, 0) + 1) // unconditional: "samples today" counts every check
        // Reads the values stored before this edit applies. A drop is added only on the same day
        // and when the balance fell or stayed the same: stored 100, new 80 and logged 5 gives 25.
        if (cache.getString(dayKey, null) == today) {
            val before = cache.getString(key, null)?.toBigDecimalOrNull()
            val after = balance.toBigDecimal()
            if (before != null && before >= after) {
                val logged = cache.getString(dropKey, null)?.toBigDecimalOrNull() ?: BigDecimal.ZERO
                edit.putString(dropKey, (logged + (before - after)).toPlainString())
            }
        }
        edit.apply()
    }

    /**
     * Captures the number after "airtime bal" or "airtime balance", which may be followed by "is"
     * or a colon and a currency prefix; "Airtime balance is Ksh 1,250.50" yields "1,250.50".
     */
    private val airtimeBalance = Regex(
        """(?i)\bairtime\s+(?:bal(?:ance)?\.?)[ \t]*(?:is[ \t]+|:[ \t]*)?(?:(?:kes|kshs?\.?|shs?\.?)\s*)?([0-9]+(?:,[0-9]{3})*(?:\.[0-9]{1,2})?)\b"""
    )

    /**
     * Requires a currency unit before the number (group 1) or after it (group 2); a bare "balance:
     * 45" is not captured.
     */
    private val genericBalance = Regex(
        """(?i)\bbalance[ \t]*(?:is[ \t]+|:[ \t]*)?(?:(?:kes|kshs?\.?|shs?\.?)\s*([0-9]+(?:,[0-9]{3})*(?:\.[0-9]{1,2})?)|([0-9]+(?:,[0-9]{3})*(?:\.[0-9]{1,2})?)\s*(?:kes|kshs?\.?|shs?\.?))\b"""
    )

    // A pool that precedes "balance" belongs to that pool: "SMS balance: 45" must
    // never be read as airtime. The separation is on the same line only.
    private fun findMainBalance(response: String, pattern: Regex): String? =
        response.lineSequence().firstNotNullOfOrNull { line ->
            pattern.findAll(line).firstNotNullOfOrNull { match ->
                if (separateBalance.containsMatchIn(line.substring(0, match.range.first))) {
                    // Text before the match that ends in a pool name rejects this match, and the
                    // search moves on to later matches and lines.
                    null
                } else {
                    // Takes the first non-empty group, since genericBalance captures in one of two
                    // groups.
                    match.groupValues.drop(1).firstOrNull { it.isNotEmpty() }
                }
            }
        }

    /**
     * Anchored at the end of the text before the match, so "Bonus airtime balance: Ksh 20" is
     * skipped.
     */
    private val separateBalance =
        Regex("""(?i)\b(?:sms|data|loan|okoa(?: jahazi)?|bonus|promotional|m[ -]?pesa)(?:\s+airtime)?\s*$""")

    /** Prefers an explicit airtime balance, then a generic balance with a currency unit. */
    internal fun parseBalance(response: String): String? {
        val captured = findMainBalance(response, airtimeBalance) ?: findMainBalance(response, genericBalance)
        // Strips thousands commas and normalises the number: "1,250.50" becomes "1250.50". Returns
        // null when neither pattern matches.
        return captured?.replace(",", "")?.toBigDecimalOrNull()?.toPlainString()
    }
}
