/*
 * Keeps a customer points ledger in one SharedPreferences file: global rule settings, per-offer
 * plans as JSON under "plan:" keys, award rows under "award:", referral links under "referral:"
 * and redemption reservations under "redeem:". credit writes at most one award row per award
 * reference, adding streak and referral bonuses, then may send award and reminder SMS. Balances
 * are never stored: members recomputes them on each call from award rows (customer and referrer
 * shares) minus redeem rows. reserve runs redemptionIssue and then writes a redeem row, and finish
 * removes that row for some failed or cancelled reward transactions.
 */
package co.belrovik.automation.engine.rewards

import android.content.Context
import android.content.SharedPreferences
import co.belrovik.automation.engine.execution.PurchaseOutcome
import co.belrovik.automation.engine.execution.Transaction
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.CustomerSms
import co.belrovik.automation.engine.offers.OfferCatalogStore
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.json.JSONObject

class PointsAwardStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("bingwa_points_award", Context.MODE_PRIVATE)
    /**
     * Streak days and redemption windows use this fixed zone, so day boundaries do not depend on
     * the device's time zone.
     */
    private val zone = ZoneId.of("Africa/Nairobi")

    fun smsReady() = prefs.getBoolean("smsReady", false)
    fun smsProgress() = prefs.getBoolean("smsProgress", false)

    fun saveReminderRules(ready: Boolean, progress: Boolean) {
        prefs.edit().putBoolean("smsReady", ready).putBoolean("smsProgress", progress).apply()
    }

    /**
     * Unset values fall back to disabled, 1 point per purchase and period "Week"; any period other
     * than "Day" or "Month" is handled as weekly by redemptionIssue.
     */
    fun rules(): Rules = Rules(
        prefs.getBoolean("enabled", false),
        prefs.getInt("points", 1),
        prefs.getInt("streakDays", 0),
        prefs.getInt("streakPoints", 0),
        prefs.getInt("referrerPoints", 0),
        prefs.getInt("welcomePoints", 0),
        prefs.getString("rewardOffer", "").orEmpty(),
        prefs.getInt("cost", 0),
        prefs.getInt("limit", 0),
        prefs.getString("period", "Week").orEmpty()
    )

    fun saveRules(rules: Rules) {
        // An out-of-range pointsPerPurchase throws IllegalArgumentException before anything is
        // written; the other fields are stored unchecked.
        require(rules.pointsPerPurchase in 1..10_000)
        prefs.edit()
            .putBoolean("enabled", rules.enabled)
            .putInt("points", rules.pointsPerPurchase)
            .putInt("streakDays", rules.streakDays)
            .putInt("streakPoints", rules.streakPoints)
            .putInt("referrerPoints", rules.referrerPoints)
            .putInt("welcomePoints", rules.welcomePoints)
            .putString("rewardOffer", rules.rewardOffer)
            .putInt("cost", rules.cost)
            .putInt("limit", rules.limit)
            .putString("period", rules.period)
            .apply()
    }

    /**
     * Returns null when there is no row or when points, cost, limit or period is missing, because
     * getInt and getString throw inside runCatching; the optional fields default to 0. The enabled
     * flag comes from the global rules, and rewardOffer becomes the plan id.
     */
    fun plan(id: String): Rules? {
        val row = prefs.getString("plan:$id", null) ?: return null
        return runCatching {
            val item = JSONObject(row)
            rules().copy(
                pointsPerPurchase = item.getInt("points"), streakDays = item.optInt("streakDays"),
                streakPoints = item.optInt("streakPoints"), referrerPoints = item.optInt("referrer"),
                welcomePoints = item.optInt("welcome"), rewardOffer = id,
                cost = item.getInt("cost"), limit = item.getInt("limit"), period = item.getString("period")
            )
        }.getOrNull()
    }

    /**
     * The enabled flag and rewardOffer are not stored in the plan; plan() rebuilds them from the
     * global rules and the id.
     */
    fun savePlan(id: String, config: Rules) = synchronized(lock) {
        val item = JSONObject().put("points", config.pointsPerPurchase).put("streakDays", config.streakDays)
            .put("streakPoints", config.streakPoints).put("referrer", config.referrerPoints)
            .put("welcome", config.welcomePoints).put("cost", config.cost).put("limit", config.limit).put("period", config.period)
        prefs.edit().putString("plan:$id", item.toString()).apply()
    }

    /**
     * The global rules act as a fallback only while no "plan:" key exists and only for their own
     * reward offer; once any plan is saved, an offer without a plan gets null.
     */
    fun rewardRules(id: String): Rules? {
        plan(id)?.let { return it }
        val legacy = rules()
        val noMigratedPlans = prefs.all.keys.none { it.startsWith("plan:") }
        return legacy.takeIf { legacy.rewardOffer == id && noMigratedPlans }
    }
    fun awardsMessageEnabled(): Boolean = prefs.getBoolean("awardSms", false)
    fun saveAwardsMessage(enabled: Boolean) { prefs.edit().putBoolean("awardSms", enabled).apply() }

    /**
     * Entries whose value is not a String or not valid JSON are skipped silently, because the cast
     * or parse fails inside runCatching.
     */
    private fun rows(prefix: String): List<Pair<String, JSONObject>> = prefs.all.asSequence()
        .filter { it.key.startsWith(prefix) }
        .mapNotNull { entry -> runCatching { entry.key to JSONObject(entry.value as String) }.getOrNull() }
        .toList()

    private fun date(millis: Long): LocalDate = java.time.Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    /**
     * Accepts a 254, +254 or 0 prefix followed by 7 or 1 and eight digits, then keeps the last
     * nine digits behind a 0, so "+254712345678" becomes "0712345678"; anything else gives null.
     */
    private fun phone(value: String) = value.trim().takeIf { Regex("""(?:\+?254|0)[17][0-9]{8}""").matches(it) }?.let { "0${it.takeLast(9)}" }

    /**
     * The checks run in this order and the first failure's message is returned; commit is
     * synchronous, so the returned text reflects whether the link was actually stored.
     */
    fun refer(customer: String, referrer: String): String = synchronized(lock) {
        val newPhone = phone(customer) ?: return "Enter a valid new customer number."
        val referrerPhone = phone(referrer) ?: return "Enter a valid referrer number."
        if (newPhone == referrerPhone) return "Use two different numbers."
        if (rows("award:").any { it.second.optString("phone") == newPhone }) return "This customer already earned points."
        if (prefs.contains("referral:$newPhone")) return "This customer already has a referrer."
        // A referrer qualifies only if some award or redeem row gives them an entry in members().
        if (members().none { it.phone == referrerPhone }) return "Select a referrer with an existing points record."
        return if (prefs.edit().putString("referral:$newPhone", referrerPhone).commit()) "Referral saved." else "Could not save referral."
    }

    /**
     * The global enabled flag gates every plan. The award key is built from the transaction's
     * award reference, so repeated calls for the same reference credit only once, and a
     * transaction with no reference earns nothing.
     */
    fun credit(transaction: Transaction): Unit = synchronized(lock) {
        val legacy = rules()
        if (!legacy.enabled) return
        val configured = plan(transaction.offerId) ?: legacy.takeIf { prefs.all.keys.none { it.startsWith("plan:") } }
        if (configured == null) return
        val reference = PurchaseOutcome.awardReference(transaction.id) ?: return
        val key = "award:$reference"
        if (prefs.contains(key)) return
        val phone = transaction.recipient
        val existing = members().firstOrNull { it.phone == phone }?.points ?: 0L
        val today = LocalDate.now(zone)
        // Every award row already stored for this recipient; the set of their award days drives
        // both the streak and the first-award check below.
        val rows = rows("award:").map { it.second }.filter { it.optString("phone") == phone }
        val days = rows.mapNotNull { runCatching { LocalDate.parse(it.optString("day")) }.getOrNull() }.toSet()
        // Length of the run of consecutive earlier days with an award, capped at a year.
        var streak = 1
        // If awards exist for yesterday and the day before, streak ends at 3; a gap stops the
        // count.
        while (days.contains(today.minusDays(streak.toLong())) && streak < 366) streak++
        val milestone = configured.streakDays > 0 && !days.contains(today) && streak % configured.streakDays == 0
        // A referral counts only on the customer's first award; the same row then carries the
        // welcome points for the customer and referrerPoints for the referrer.
        val referrer = if (rows.isEmpty()) prefs.getString("referral:$phone", null) else null
        val award = JSONObject().put("phone", phone).put("name", transaction.customerName.orEmpty())
            .put("offerId", transaction.offerId)
            .put("day", today.toString()).put("points", configured.pointsPerPurchase + (if (milestone) configured.streakPoints else 0) + (if (referrer != null) configured.welcomePoints else 0))
            .put("referrer", referrer.orEmpty()).put("referrerPoints", if (referrer == null) 0 else configured.referrerPoints)
        // If the commit fails, the method returns without sending any message.
        if (!prefs.edit().putString(key, award.toString()).commit()) return
        val earned = award.getLong("points")
        if (earned > 0L && awardsMessageEnabled()) {
            val offerName = OfferCatalogStore(context).all().firstOrNull { it.id == transaction.offerId }?.name ?: "your offer"
            // The balance shown is the total before this award plus the points just earned.
            CustomerSms.reply(context, "points-award-$reference", phone, "Purchase confirmed: $offerName. You earned $earned points. Balance: ${existing + earned} points. Text BALANCE to check or OFFERS for rewards and points needed.")
        }
        val available = configured.cost > 0 && configured.rewardOffer.isNotBlank()
        val balance = existing + award.getLong("points")
        val activeReward = available && OfferCatalogStore(context).all().any { it.id == configured.rewardOffer && it.active }
        // && binds tighter than ||: crossing the cost on this purchase needs smsReady, staying
        // below needs smsProgress, and a customer already at or above the cost gets no reminder.
        // Example: cost 100, existing 90, earned 15 crosses the threshold.
        if (activeReward && (existing < configured.cost && balance >= configured.cost && smsReady() || balance < configured.cost && smsProgress())) {
            CustomerSms.remind(context, transaction, balance, configured.cost, existing < configured.cost && balance >= configured.cost)
        }
    }

    /**
     * Returns null when redemption is allowed, otherwise the reason. Balance already has earlier
     * reservations subtracted, and a limit of 0 means no limit.
     */
    fun redemptionIssue(member: String, offerID: String = rules().rewardOffer): String? {
        val rule = rewardRules(offerID) ?: return "This offer has no points redemption rule."
        if (!rule.enabled || rule.cost <= 0) return "Set an enabled reward offer and cost first."
        val balance = members().firstOrNull { it.phone == member }?.points ?: 0L
        if (balance < rule.cost) return "This customer needs more points."
        val today = LocalDate.now(zone)
        // Example: on a Wednesday the weekly window starts on that week's Monday, and the reset
        // message names the following Monday.
        val start = when (rule.period) {
            "Day" -> today
            "Month" -> today.withDayOfMonth(1)
            else -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        }
        // Rows without "offer" count toward the current global reward offer; rows without "time"
        // read as epoch 0, fall before start and are not counted.
        val redeemed = rows("redeem:").count { it.second.optString("phone") == member && it.second.optString("offer", rules().rewardOffer) == offerID && !date(it.second.optLong("time")).isBefore(start) }
        if (rule.limit > 0 && redeemed >= rule.limit) {
            return when (rule.period) {
                "Day" -> "Your redemption limit resets tomorrow (Kenya time)."
                "Month" -> "Your redemption limit resets on ${today.plusMonths(1).withDayOfMonth(1)} (Kenya time)."
                else -> "Your redemption limit resets on ${start.plusWeeks(1)} (Kenya time)."
            }
        }
        return null
    }
    fun smsCommands(): Boolean = prefs.getBoolean("smsCommands", false)
    fun saveSmsCommands(enabled: Boolean) = prefs.edit().putBoolean("smsCommands", enabled).apply()

    /**
     * The lock keeps two reservations from passing the balance and limit checks at the same time;
     * null means the redeem row was saved, which lowers the balance in members().
     */
    fun reserve(id: String, member: String, expectedOffer: String): String? = synchronized(lock) {
        val rule = rewardRules(expectedOffer) ?: return "The reward offer changed. Request your balance again."
        redemptionIssue(member, expectedOffer)?.let { return it }
        val reservation = JSONObject().put("offer", expectedOffer).put("phone", member).put("points", rule.cost).put("time", System.currentTimeMillis())
        return if (prefs.edit().putString("redeem:$id", reservation.toString()).commit()) null else "Could not reserve points."
    }

    /**
     * Removing the redeem row returns its points to the member's computed balance.
     */
    fun release(id: String) = synchronized(lock) { prefs.edit().remove("redeem:$id").apply() }
    /**
     * Only ids starting with "reward-" are handled, and the reservation stored under that same id
     * is released just for a carrier rejection or a cancellation before execution; otherwise the
     * points stay spent.
     */
    fun finish(transaction: Transaction) {
        if (!transaction.id.startsWith("reward-")) return
        if ((transaction.status == TransactionStatus.FAILED && transaction.result?.startsWith("Carrier rejection: ") == true) ||
            (transaction.status == TransactionStatus.CANCELLED && transaction.result == "Cancelled before execution")) release(transaction.id)
    }

    /**
     * Gives 0 when the id has no award reference, no row exists or the row cannot be parsed.
     */
    fun awardedFor(transactionId: String): Long {
        val reference = PurchaseOutcome.awardReference(transactionId) ?: return 0L
        val row = prefs.getString("award:$reference", null) ?: return 0L
        return runCatching { JSONObject(row).optLong("points") }.getOrElse { 0L }
    }

    /** Points earned per award row, for the customer and for any referrer. */
    internal fun earnedPoints(): List<EarnedPoints> =
        rows("award:").flatMap { (key, item) ->
            val reference = key.removePrefix("award:")
            // A blank offerId is reported as null.
            val offer = item.optString("offerId").takeIf(String::isNotBlank)
            listOf(
                EarnedPoints(reference, item.optString("phone"), offer, item.optLong("points")),
                EarnedPoints(reference, item.optString("referrer"), offer, item.optLong("referrerPoints")),
            ).filter { it.phone.isNotBlank() && it.points > 0L }
        }

    /**
     * Rebuilds every balance on each call by folding all award and redeem rows into a map keyed by
     * phone.
     */
    fun members(): List<Member> {
        val result = mutableMapOf<String, Member>()
        fun add(phone: String, name: String?, delta: Long) {
            if (phone.isBlank()) return
            val old = result[phone]
            // The first non-blank name met is kept; because row order follows the preferences map,
            // this need not be the earliest award.
            result[phone] = Member(phone, old?.name ?: name?.takeIf { it.isNotBlank() }, (old?.points ?: 0L) + delta)
        }
        rows("award:").forEach { (_, item) ->
            add(item.optString("phone"), item.optString("name"), item.optLong("points"))
            add(item.optString("referrer"), null, item.optLong("referrerPoints"))
        }
        rows("redeem:").forEach { (_, item) -> add(item.optString("phone"), null, -item.optLong("points")) }
        // Highest balance first, ties broken by phone number.
        return result.values.sortedWith(compareByDescending<Member> { it.points }.thenBy { it.phone })
    }

    data class Member(val phone: String, val name: String?, val points: Long)
    data class EarnedPoints(
        val reference: String,
        val phone: String,
        val offerId: String?,
        val points: Long,
    )
    data class Rules(val enabled: Boolean, val pointsPerPurchase: Int, val streakDays: Int, val streakPoints: Int, val referrerPoints: Int, val welcomePoints: Int, val rewardOffer: String, val cost: Int, val limit: Int, val period: String)
    /**
     * The lock sits in the companion object, so every instance in the process shares it.
     */
    companion object { private val lock = Object() }
}
