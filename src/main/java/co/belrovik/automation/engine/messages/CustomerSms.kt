/*
 * Turns purchase, schedule, reward and reply events into customer text messages. Each public entry
 * point maps its input to an Event and a real or built Transaction, then queues send on one
 * background thread. send picks a template, fills its {token} fields and hands the text to the
 * platform SMS manager. A second preferences file keeps one status string per
 * "transactionId.EVENT" key: send reads it to skip repeats and writes each outcome, and report
 * updates it as per-part sent results arrive.
 */
package co.belrovik.automation.engine.messages

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import co.belrovik.automation.engine.execution.CarrierResultClassifier
import co.belrovik.automation.engine.execution.PurchaseOutcome
import co.belrovik.automation.engine.execution.Transaction
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.rewards.PointsAwardStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.Executors

// Sends at most one configured SMS per transaction and event to the customer through the selected SMS SIM.
object CustomerSms {
    /**
     * label is the prefix status shows before each stored result; send never reads default.
     */
    enum class Event(val label: String, val default: String) {
        RECEIVED("Order received", "Hi {name}, we received your order for {offer} ({amount})."),
        ACCEPTED("Carrier accepted", "Hi {name}, Safaricom accepted your request for {offer}."),
        SUCCESS("Purchase confirmed", "Hi {name}, Safaricom confirmed your purchase of {offer}."),
        FAILED("Purchase failed", "Hi {name}, we could not complete your order for {offer}."),
        ALREADY_RECOMMENDED("Already Recommended", ""),
        SCHEDULED("Scheduled", ""),
        OFFER_UNAVAILABLE("Offer Not Available", ""),
        MAINTENANCE("System Under Maintenance", ""),
        NEW_OFFER("New Offer Alerts", ""),
        REWARD_READY("Reward ready", ""),
        REWARD_PROGRESS("Points progress", ""),
        REWARD_COMMAND("Reward SMS reply", "");

        /**
         * For example SUCCESS gives "template_success", read after the offer prefix when the
         * offer's mode is Custom.
         */
        val key: String get() = "template_${name.lowercase()}"
        /**
         * The reward events reach send with a caller-built body, so no stored template or mode
         * setting applies to them.
         */
        val isReward: Boolean
            get() = this == REWARD_READY || this == REWARD_PROGRESS || this == REWARD_COMMAND
    }

    /**
     * Holds the global "enabled" switch, the chosen "slot" and "subscription", and the
     * "customer_v2_<state>" templates that send reads.
     */
    fun settings(app: Context): SharedPreferences =
        app.getSharedPreferences("bingwa_customer_sms", Context.MODE_PRIVATE)

    /**
     * send also fills name, offer, amount and the three available_* fields, so templates using
     * those are not rejected as unknown.
     */
    val placeholderTokens = listOf(
        "phone_number", "first_name", "last_name", "points_awarded", "points_balance",
        "time", "date", "state", "mpesa_code", "package",
    )
    /**
     * Exactly the seven events that send maps to a state name, and so the only ones a stored
     * template can serve.
     */
    val editableEvents = listOf(
        Event.SUCCESS,
        Event.FAILED,
        Event.ALREADY_RECOMMENDED,
        Event.SCHEDULED,
        Event.OFFER_UNAVAILABLE,
        Event.MAINTENANCE,
        Event.NEW_OFFER,
    )

    /**
     * Stores "id.EVENT" statuses, their "id.EVENT.parts" counters and the daily reminder flags.
     */
    private fun results(app: Context): SharedPreferences =
        app.getSharedPreferences("bingwa_customer_sms_results", Context.MODE_PRIVATE)

    /**
     * Joins every recorded status for the id in enum order, such as "Purchase confirmed: Sent",
     * and returns null when none exists.
     */
    fun status(app: Context, id: String): String? {
        val stored = results(app)
        val statuses = Event.values().mapNotNull { event ->
            stored.getString("$id.${event.name}", null)?.let { "${event.label}: $it" }
        }
        return statuses.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

    fun onTransaction(app: Context, transaction: Transaction, offer: String, response: String?) {
        // A null response means there is no carrier outcome yet, so no message is chosen.
        if (response == null) return
        val event = when (transaction.status) {
            // Rejections the classifier recognises get their own event and template; any other
            // failure falls back to FAILED.
            TransactionStatus.FAILED -> when (CarrierResultClassifier.rejection(response)) {
                CarrierResultClassifier.Rejection.ALREADY_RECOMMENDED -> Event.ALREADY_RECOMMENDED
                CarrierResultClassifier.Rejection.OFFER_UNAVAILABLE -> Event.OFFER_UNAVAILABLE
                else -> Event.FAILED
            }
            // A success is announced only when PurchaseOutcome confirms the response; other
            // statuses return before any work is queued.
            TransactionStatus.SUCCEEDED -> Event.SUCCESS.takeIf { PurchaseOutcome.isConfirmed(response) } ?: return
            else -> return
        }

        // The inbox lookup runs on the executor, and any exception there yields a null payment, so
        // the message still goes out with an empty amount and code.
        executor.execute {
            val receiptId = PurchaseOutcome.receiptId(transaction.id)
            val payment = receiptId?.let {
                runCatching { MpesaInbox(app).use { inbox -> inbox.paymentReference(it) to inbox.paymentAmount(it) } }.getOrNull()
            }
            // An amount of 50 becomes "KSh 50"; with no payment it is an empty string.
            val amount = payment?.second?.let { "KSh $it" }.orEmpty()
            send(app, transaction, offer, amount, event, mpesaCode = payment?.first)
        }
    }

    // Queuing a schedule is announced through a synthetic transaction.
    fun onScheduled(app: Context, scheduleId: String, offerId: String, recipient: String, slot: Int, due: Long, offerName: String) {
        // createdAt is the due time, so {time} and {date} show when the schedule runs, and the
        // prefixed id gives one SCHEDULED message per scheduleId.
        val synthetic = Transaction(
            id = "schedule-notice-$scheduleId",
            offerId = offerId,
            recipient = recipient,
            simSlot = slot,
            createdAt = due,
        )
        executor.execute { send(app, synthetic, offerName, "", Event.SCHEDULED) }
    }

    /**
     * Sends a SCHEDULED message with the raw amount, without the "KSh " prefix, and fills the
     * available_* tokens that stay empty on other paths.
     */
    internal fun onDeferredReceipt(
        app: Context,
        id: String,
        offerId: String,
        offer: String,
        payment: IncomingPayment,
        receipt: String?,
        from: String,
        to: String,
        date: String,
    ) {
        executor.execute {
            val synthetic = Transaction(
                id = "auto-mpesa-$id",
                offerId = offerId,
                recipient = payment.phone,
                simSlot = 0,
                customerName = payment.customerName,
            )
            val amount = payment.amount.toPlainString()
            send(
                app,
                synthetic,
                offer,
                amount,
                event = Event.SCHEDULED,
                mpesaCode = receipt,
                overrides = mapOf(
                    "available_from" to from,
                    "available_until" to to,
                    "available_date" to date,
                ),
            )
        }
    }

    /**
     * The fallback is passed as the body, so it bypasses mode and the enabled switch; with 120
     * points and a cost of 200 it asks for 80 more.
     */
    fun remind(app: Context, transaction: Transaction, points: Long, cost: Int, ready: Boolean) {
        val event = if (ready) Event.REWARD_READY else Event.REWARD_PROGRESS
        val fallback = if (ready) "Hi {name}, you have $points points and can redeem a Sunrise Deals reward."
        else "Hi {name}, you have $points points. Earn ${cost - points} more to redeem your Sunrise Deals reward."
        executor.execute {
            // At most one reminder per customer number, day and event.
            val day = LocalDate.now(ZoneId.of("Africa/Nairobi"))
            val key = "reminder.${transaction.recipient}.$day.${event.name}"
            val guard = results(app)
            // The flag must be committed before sending; a failed write drops the reminder rather
            // than risk a repeat.
            if (guard.contains(key) || !guard.edit().putBoolean(key, true).commit()) return@execute
            send(app, transaction, "", "", event, fallback)
        }
    }

    /**
     * The body is sent as given, and a repeated id is dropped by send's own "id.REWARD_COMMAND"
     * guard.
     */
    fun reply(app: Context, id: String, phone: String, body: String) {
        executor.execute {
            send(app, Transaction(id, "", phone, 0), "", "", Event.REWARD_COMMAND, body)
        }
    }

    private fun send(
        app: Context, transaction: Transaction, offer: String, amount: String, event: Event, rewardBody: String? = null,
        mpesaCode: String? = null, overrides: Map<String, String> = emptyMap(),
    ) {
        val prefs = settings(app)
        val offers = app.getSharedPreferences("bingwa_offer_options_v1", Context.MODE_PRIVATE)
        val prefix = "${transaction.offerId}::Customer Messages::"
        // "Off" suppresses the message, "Custom" reads the offer's own template, and any other
        // value uses the global template.
        val mode = offers.getString("${prefix}smsMode", "Global")
        // RECEIVED, ACCEPTED and the reward events get null here, so they are sent only when a
        // body is supplied.
        val state = when (event) {
            Event.SUCCESS -> "Success"
            Event.FAILED -> "Failed"
            Event.ALREADY_RECOMMENDED -> "Already Recommended"
            Event.SCHEDULED -> "Scheduled"
            Event.OFFER_UNAVAILABLE -> "Offer Not Available"
            Event.MAINTENANCE -> "System Under Maintenance"
            Event.NEW_OFFER -> "New Offer Alerts"
            else -> null
        }
        val text = when {
            rewardBody != null -> rewardBody
            state == null || mode == "Off" -> return
            mode == "Custom" -> offers.getString("$prefix${event.key}", "").orEmpty()
            else -> {
                // The enabled switch gates only the global path; Custom offers send even when it
                // is off.
                if (!prefs.getBoolean("enabled", false)) return
                prefs.getString("customer_v2_$state", "").orEmpty()
            }
        }
        // The guard is checked after template selection, so an Off or disabled setup records
        // nothing and a later call can still send.
        val key = "${transaction.id}.${event.name}"
        val guard = results(app)
        if (guard.contains(key)) return
        // A blank template is recorded, so the same transaction and event is not tried again.
        if (text.isBlank()) {
            return record(guard, key, "Skipped: no message template for this outcome")
        }
        if (app.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED ||
            app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
        ) {
            return record(guard, key, "Permission missing")
        }
        try {
            // The saved slot must hold an active SIM whose subscription id equals the saved one; a
            // different SIM in that slot fails this check.
            val slot = prefs.getInt("slot", -1)
            val subscription = app.getSystemService(SubscriptionManager::class.java)
                ?.activeSubscriptionInfoList
                ?.firstOrNull { it.simSlotIndex == slot }
                ?.subscriptionId
            if (subscription == null || subscription != prefs.getInt("subscription", -1)) {
                return record(guard, key, "Select an active SMS SIM")
            }
            // A blank or single-word name has no last name.
            val customerName = transaction.customerName.orEmpty().trim()
            // For "A B C" this gives first name "A" and last name "B C".
            val firstName = customerName.substringBefore(" ")
            val lastName = if (customerName.contains(" ")) customerName.substringAfter(" ") else ""
            val local = Instant.ofEpochMilli(transaction.createdAt).atZone(ZoneId.of("Africa/Nairobi"))
            val pointsStore = PointsAwardStore(app)
            // Members match on the last nine digits of the number, so differently prefixed forms
            // of one number match; no match gives "0", and an exception gives an empty balance.
            val balance = runCatching {
                PointsAwardStore(app).members().firstOrNull { it.phone.takeLast(9) == transaction.recipient.takeLast(9) }?.points?.toString() ?: "0"
            }.getOrNull()
            // overrides are added last, replacing the empty available_* defaults.
            val values = mapOf(
                "name" to customerName, "offer" to offer, "amount" to amount,
                "phone_number" to transaction.recipient, "first_name" to firstName, "last_name" to lastName,
                "points_awarded" to if (event == Event.SUCCESS) pointsStore.awardedFor(transaction.id).toString() else "0",
                "points_balance" to balance.orEmpty(), "time" to local.toLocalTime().toString(),
                "date" to local.toLocalDate().toString(), "state" to (state ?: transaction.status.name),
                "mpesa_code" to (mpesaCode ?: ""), "package" to offer,
                "available_from" to "", "available_until" to "", "available_date" to "",
            ) + overrides
            // Only lowercase letters and underscores inside braces count as tokens, so "{Name}" is
            // neither checked nor replaced.
            val usedTokens = Regex("""\{([a-z_]+)\}""").findAll(text).map { it.groupValues[1] }.toList()
            val unknown = usedTokens.distinct().filterNot(values::containsKey)
            if (unknown.isNotEmpty()) return record(guard, key, "Skipped: unknown template fields ${unknown.joinToString()}")
            val body = Regex("""\{([a-z_]+)\}""").replace(text) { match ->
                values[match.groupValues[1]] ?: ""
            }
            if (body.isBlank()) return record(guard, key, "Skipped: template produced an empty message")
            val manager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                requireNotNull(app.getSystemService(SmsManager::class.java)).createForSubscriptionId(subscription)
            else @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(subscription)
            val parts = manager.divideMessage(body)
            if (parts.isEmpty()) return
            // The status and part count are committed before sending, so report finds "Submitted
            // to Android" when results arrive; if the commit fails nothing is sent.
            if (!guard.edit().putString(key, "Submitted to Android").putInt("$key.parts", parts.size).commit()) return
            // Each part reports its sent result through CustomerSmsResultReceiver.
            val sent = parts.indices.map { index ->
                PendingIntent.getBroadcast(app, 0, Intent(app, CustomerSmsResultReceiver::class.java)
                    .setData(Uri.parse("bingwa-sms-result://sent/$key/$index")).putExtra("key", key),
                    PendingIntent.FLAG_IMMUTABLE)
            }
            if (parts.size == 1) manager.sendTextMessage(transaction.recipient, null, parts[0], sent[0], null)
            else manager.sendMultipartTextMessage(transaction.recipient, null, parts, ArrayList(sent), null)
        } catch (_: RuntimeException) {
            // Catches platform errors such as a SecurityException or the requireNotNull failure
            // and records them as a send failure.
            record(guard, key, "SMS send failed")
        }
    }

    /**
     * commit writes synchronously, so the status is stored before send returns.
     */
    private fun record(guard: SharedPreferences, key: String, status: String) {
        guard.edit().putString(key, status).commit()
    }

    @Synchronized
    fun report(app: Context, key: String, succeeded: Boolean) {
        val guard = results(app)
        if (guard.getString(key, "") != "Submitted to Android") return
        val remaining = guard.getInt("$key.parts", 0) - 1
        val editor = guard.edit().putInt("$key.parts", remaining)
        when {
            !succeeded -> editor.putString(key, "SMS send failed")
            remaining == 0 -> editor.putString(key, "Sent")
        }
        editor.apply()
    }

    /**
     * One thread runs every send in order, so the guard check and its later write for the same key
     * cannot interleave between two sends in this process.
     */
    private val executor = Executors.newSingleThreadExecutor()
}
