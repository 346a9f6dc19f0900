/*
 * Recognises customer SMS commands that ask for a points balance, list rewards or redeem one. A
 * command is only taken when the sender is a valid local mobile number and the feature is on. It
 * is then deduplicated and rate-limited in shared preferences. A REDEEM that resolves to exactly
 * one reward checks eligibility, reserves points and submits the offer to the execution queue.
 * Every other accepted command gets a listing of rewards with their codes. Returning false leaves
 * the message to other handlers; true means it was consumed, whether or not a reply went out.
 */
package co.belrovik.automation.engine.messages

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.PreparedExecutionQueue
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferExecutionSettings
import co.belrovik.automation.engine.rewards.PointsAwardStore
import co.belrovik.automation.engine.ussd.AndroidUssdTransport
import java.security.MessageDigest
import java.util.Locale

/**
 * Handles the Points Award commands (BALANCE, OFFERS, REDEEM) that customers
 * send by SMS from a Kenyan mobile number.
 */
object RewardSmsCommands {
    /** Stable short redemption token: the first four bytes of the offer id's SHA-256, in hex. */
    private fun rewardCode(id: String): String =
        MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
            .take(4).joinToString("") { "%02X".format(it.toInt() and 0xff) }

    /**
     * Serialises calls, so two messages cannot both pass the ledger check before either records
     * itself.
     */
    @Synchronized
    fun handle(app: Context, sender: String?, body: String, timestamp: Long): Boolean {
        // Uppercasing lets "redeem 1a2b3c4d" match the hex pattern, which uses the same case as
        // rewardCode's output.
        val command = body.trim().uppercase(Locale.ROOT)
        // Only the exact command keywords are handled; anything else is left
        // to the other message handlers.
        val redeem = command == "REDEEM" || command.matches(Regex("REDEEM [0-9A-F]{8}"))
        if (command != "BALANCE" && command != "OFFERS" && !redeem) return false
        // Both "+254700000001" and "0700000001" become "0700000001" from the last nine digits, so
        // members and the ledger see a single form. An invalid or missing sender returns false.
        val phone = sender?.trim()?.takeIf { Regex("(?:\\+?254|0)[17][0-9]{8}").matches(it) }?.let {
            "0" + it.takeLast(9)
        } ?: return false

        val store = PointsAwardStore(app)
        // When SMS commands are disabled the text falls through to the other handlers.
        if (!store.smsCommands()) return false
        // Without SMS permission no reply can be sent; the command is still consumed.
        if (app.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) return true

        val ledger = app.getSharedPreferences("bingwa_reward_sms_commands", Context.MODE_PRIVATE)
        // The key depends on the number, command and message timestamp, so a redelivered copy of
        // the same SMS is ignored.
        val requestKey = MpesaInbox.messageId("$phone:$command", timestamp)
        val now = System.currentTimeMillis()
        val rateKey = "last:$phone:$command"
        // Allows one reply per number and command per minute: a BALANCE at t is answered, at t+30s
        // dropped and at t+61s answered.
        if (ledger.contains(requestKey) || (ledger.contains(rateKey) && now - ledger.getLong(rateKey, 0L) < 60_000L)) {
            return true
        }
        // A synchronous commit ensures nothing is reserved or sent unless the request was
        // recorded.
        if (!ledger.edit().putLong(requestKey, now).putLong(rateKey, now).commit()) return true

        // An unknown number is treated as having zero points.
        val customer = store.members().firstOrNull { it.phone == phone }
        val rules = store.rules()
        // Only active offers whose reward rules have a positive cost can be listed or redeemed.
        val redeemable = OfferCatalogStore(app).all().filter { it.active && (store.rewardRules(it.id)?.cost ?: 0) > 0 }
        val requestedCode = command.substringAfter(' ', "")
        // A customer with only one reward can text REDEEM alone; if several are
        // available, the exact code listed by BALANCE/OFFERS is required.
        val target = if (requestedCode.isBlank()) redeemable.singleOrNull() else redeemable.singleOrNull { rewardCode(it.id) == requestedCode }
        val config = target?.let { store.rewardRules(it.id) }
        val points = customer?.points ?: 0L

        if (command != "BALANCE" && command != "OFFERS" && (!redeem || target != null)) {
            if (config == null) return true
            val issue = when {
                !rules.enabled -> "Points Award is currently off."
                // With cost 500 and 320 points the reply asks for 180 more. Otherwise
                // redemptionIssue decides, where null permits redemption.
                target != null && config.cost > 0 ->
                    if (points < config.cost) {
                        "Earn ${config.cost - points} more points to redeem ${target.name}."
                    } else {
                        store.redemptionIssue(phone, target.id)
                    }
                else -> "A reward is not available right now."
            }
            // The SIM slot and call permission are checked before any points are reserved.
            val reply = when {
                issue != null -> issue
                target == null -> "A reward is not available right now."
                else -> {
                    val queue = ExecutionQueueRegistry.get(app)
                    // A per-offer SIM choice overrides the general one. A missing preference
                    // yields -1, which fails the 0..1 check.
                    val slot = OfferExecutionSettings.preferredSim(target.id)
                        ?: app.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE).getInt("slot", -1)
                    val transport = AndroidUssdTransport(app)
                    when {
                        slot !in 0..1 || transport.resolveSimSlot(slot) !is AndroidUssdTransport.Result.Ready ||
                            app.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ->
                            "The reward could not be queued. Please contact the agent."
                        else -> {
                            val transactionId = "reward-$requestKey"
                            // A non-null result from reserve becomes the reply and nothing is
                            // submitted. A null result means points were reserved under
                            // transactionId.
                            store.reserve(transactionId, phone, target.id)
                                ?: when (val submission = queue.submit(target, phone, slot, transactionId)) {
                                    is PreparedExecutionQueue.Submission.Accepted -> {
                                        MpesaAutomation.resume(app)
                                        "Your reward request for ${target.name} was queued. ${config.cost} points were reserved."
                                    }
                                    is PreparedExecutionQueue.Submission.Rejected -> {
                                        // Releasing the reservation keeps points from staying held
                                        // for a job the queue refused.
                                        store.release(transactionId)
                                        "The reward could not be queued. Please contact the agent."
                                    }
                                }
                        }
                    }
                }
            }
            // The reply id is derived from the request key, tying the outgoing SMS to this
            // request.
            CustomerSms.reply(app, "reward-sms-$requestKey", phone, reply)
            return true
        }

        val reply = when {
            !rules.enabled -> "Demo Rewards: you have $points points. Points Award is currently off."
            redeemable.isEmpty() -> "Demo Rewards: you have $points points. There are no active rewards."
            else -> buildString {
                append("Demo Rewards: $points points. ")
                append("Text REDEEM followed by a reward code.\n")
                redeemable.sortedBy { it.name }.forEach { offer ->
                    val rewardRules = checkNotNull(store.rewardRules(offer.id))
                    val issue = store.redemptionIssue(phone, offer.id)
                    // Each line reads as code, name cut to 60 characters, cost, an optional limit
                    // per period, and a status in brackets.
                    append("${rewardCode(offer.id)} ${offer.name.take(60)}: ${rewardRules.cost} pts")
                    if (rewardRules.limit > 0) append(", ${rewardRules.limit}/${rewardRules.period.lowercase()}")
                    when {
                        issue == null -> append(" (eligible)")
                        // When redemption is blocked and points fall short, the shortfall is
                        // shown. Otherwise the store's reason is shown without its final period.
                        points < rewardRules.cost -> append(" (need ${rewardRules.cost - points} more)")
                        else -> append(" (${issue.removeSuffix(".")})")
                    }
                    append('\n')
                }
            }
        }
        // Trimming drops the newline after the last reward line.
        CustomerSms.reply(app, "reward-sms-$requestKey", phone, reply.trim())
        return true
    }
}
