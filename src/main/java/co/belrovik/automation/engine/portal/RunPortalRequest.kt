/*
 * Carries out one operator decision on a portal command. Under a shared lock it either declines
 * the command, or claims it and runs the claimed kind against the local execution queue, SIM slots
 * and offer catalog. An approved command goes through claim, local work, an optional dispatch,
 * finish, then a snapshot upload; for deletes and balance refreshes the snapshot is uploaded
 * before finish. Shop, manual and alternate results come from submissionMessage, and its "Queued "
 * prefix is what triggers the queue to resume and dispatch.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.PreparedExecutionQueue
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.MpesaAutomation
import co.belrovik.automation.engine.messages.PaymentProcessingSettings
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferExecutionSettings
import co.belrovik.automation.engine.ussd.AndroidUssdTransport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * Holding OnlinePortal.lock for the whole call keeps two calls of this function from interleaving
 * their claim, local work and finish requests. The returned string is the outcome text. A
 * 36-character lowercase UUID passes the id pattern, but uppercase hex or an id shorter than 8
 * characters does not. A missing pairing token throws IllegalStateException from error().
 */
internal suspend fun runPortalRequest(
    context: Context,
    approve: Boolean,
    id: String,
    automatic: Boolean,
    balanceOnly: Boolean
): String = OnlinePortal.lock.withLock {
    // The id is checked first because it is sent back to the portal and becomes part of the
    // "portal-<id>" transaction key.
    if (!Regex("[0-9a-f-]{8,80}").matches(id)) return@withLock "This portal request is not valid."
    val token = OnlinePortal.loadToken(context)
        ?: error("Pair this phone first.")
    // When approve is false, the command is declined with a fixed result, the response is ignored,
    // and "Request declined." is returned.
    if (approve) {
        // This request sits outside the try below, so an exception from it is not rewrapped and
        // nothing runs locally.
        val claimed = OnlinePortal.request(
            "/api/device/command",
            "POST",
            JSONObject()
                .put("id", id)
                .put("action", "claim")
                .put("automatic", automatic)
                .put("balanceOnly", balanceOnly),
            token
        )
        val payload = claimed.getJSONObject("payload")
        // reference names an existing transaction and is used by retry, single delete and the
        // manual and alternate kinds.
        val reference = payload.optString("transaction")
        val queue = ExecutionQueueRegistry.get(context)
        val dispatcher = ExecutionQueueRegistry.dispatcher(context)
        // outcome pairs an accepted flag with the result text. Any failure other than cancellation
        // becomes an IOException, and then neither finish nor a snapshot is sent.
        val outcome = try {
                when (claimed.getString("kind")) {
                    "balance" -> OnlinePortal.refreshAirtime(context)
                    "shop" -> {
                        // The transaction id is "portal-" plus the command id, shadowing the
                        // parameter in this branch, so claiming the same command again finds the
                        // earlier transaction instead of submitting again.
                        val id = "portal-$id"
                        val existing = queue.transaction(id)
                        if (existing != null) {
                            // A repeat is still reported as accepted, and a transaction that is
                            // still QUEUED returns "Queued portal-<id>", which triggers resume and
                            // dispatch again.
                            true to if (existing.status == TransactionStatus.QUEUED) "Queued $id" else "Already recorded $id"
                        } else {
                            val recipient = payload.optString("recipient").trim()
                            // compareTo below ignores scale, so with priceKes 50 an amount of
                            // "50.00" passes while "49.50" fails.
                            val amount = payload.optString("amount").toBigDecimalOrNull()
                            val offerId = payload.optString("offer")
                            val offer = OfferCatalogStore(context).all().firstOrNull { it.id == offerId && it.active }
                            OfferExecutionSettings.initialize(context)
                            val preferredSim = OfferExecutionSettings.preferredSim(offerId)
                            val preferenceStore = context.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE)
                            // Only a stored slot of 0 or 1 counts as a saved default; -1 or any
                            // other value becomes null.
                            val savedSlot = preferenceStore.getInt("slot", -1).takeIf { it in 0..1 }
                            // The offer's preferred SIM wins, then the saved default, then the
                            // portal's "sim" value; with no preferred SIM, saved slot 1 and
                            // payload "0", slot 1 is used.
                            val simSlot = preferredSim
                                ?: savedSlot
                                ?: payload.optString("sim").toIntOrNull()
                            // ready stays null unless the slot is 0 or 1 and the transport
                            // resolves it to Ready.
                            val ready = simSlot?.takeIf { it in 0..1 }?.let { AndroidUssdTransport(context).resolveSimSlot(it) } as? AndroidUssdTransport.Result.Ready
                            // A saved default SIM only counts while it still resolves to the saved subscription.
                            val simMatches = preferredSim != null || savedSlot == null ||
                                ready != null && ready.subscriptionId == preferenceStore.getInt("subscription_id", -1)
                            // The checks run in order and the first failure is the rejected
                            // outcome: durable journal, recipient format, block list, active local
                            // offer, exact price, then a resolved matching SIM.
                            if (!queue.isDurable) false to "Execution journal is unavailable." else
                                if (!recipient.matches(OnlinePortal.shopRecipient)) false to "A valid Kenyan receiving number is required." else
                                    if (PaymentProcessingSettings(context).blocked(recipient, null)) false to "The recipient is blocked." else
                                        if (offer == null) false to "The shop offer is unavailable on this phone." else
                                            if (amount == null || amount.signum() <= 0 || amount.compareTo(BigDecimal.valueOf(offer.priceKes.toLong())) != 0) false to "The paid amount does not match the local offer price." else
                                                if (simSlot == null || ready == null || !simMatches) false to "Selected SIM is unavailable." else {
                                                    submissionMessage(
                                                        queue.submit(
                                                            offer,
                                                            recipient,
                                                            simSlot,
                                                            id
                                                        )
                                                    )
                                                }
                        }
                    }
                    "retry" -> withContext(Dispatchers.Main) {
                        // Retry runs on the main dispatcher with the plain command id as its
                        // idempotency key and is left out of the resume and dispatch step below.
                        retryOutcome(queue, reference, context, idempotencyKey = id)
                    }
                    "delete", "delete_transactions" -> {
                        // "delete" removes only the reference. Otherwise "all" selects every
                        // visible transaction created at or before "before"; without "all", the
                        // explicit "transactions" array is used.
                        val references = if (claimed.getString("kind") == "delete") listOf(reference)
                        else if (payload.optBoolean("all")) {
                            val cutoff = payload.getLong("before")
                            queue.visibleTransactions().filter { it.createdAt <= cutoff }.map { it.id }
                        } else {
                            val array = payload.getJSONArray("transactions")
                            List(array.length()) { index -> array.getString(index) }
                        }
                        val removed = queue.deleteHistory(references)
                        // Five references with three removed gives "3 removed; 2 already
                        // unavailable."
                        true to "$removed removed; ${references.size - removed} already unavailable."
                    }
                    "manual", "alternate" -> {
                        val manual = claimed.getString("kind") == "manual"
                        val existing = queue.transaction(reference)
                        // manual takes the offer and SIM from the payload, with -1 when "sim" is
                        // absent. alternate reuses the existing transaction's offer and SIM, with
                        // -1 when that transaction is missing.
                        val offerId = if (manual) payload.optString("offer") else existing?.offerId
                        val simSlot = if (manual) payload.optInt("sim", -1) else existing?.simSlot ?: -1
                        val offer = OfferCatalogStore(context).all().firstOrNull { it.id == offerId && it.active }
                        // An alternate for a "reward-" reference is refused with the same message
                        // as a missing offer or SIM.
                        if (offer == null || simSlot !in 0..1 || !manual && reference.startsWith("reward-")) {
                            false to "An eligible local offer and SIM are required."
                        } else if (AndroidUssdTransport(context).resolveSimSlot(simSlot) !is AndroidUssdTransport.Result.Ready) {
                            false to "Selected SIM is unavailable."
                        } else {
                            // This branch does not check the recipient or the price itself. A
                            // missing "recipient" throws and becomes the IOException below.
                            submissionMessage(
                                queue.submit(
                                    offer,
                                    payload.getString("recipient"),
                                    simSlot,
                                    "portal-$id"
                                )
                            )
                        }
                    }
                    else -> false to "Unsupported request."
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown unchanged so it is not reported as an unconfirmed
                // action.
                throw error
            } catch (error: Exception) {
                throw IOException("Check phone history before resending. The action outcome could not be confirmed.", error)
            }
        // For deletes and balance refreshes, the snapshot goes up before finish; for other kinds,
        // it follows finish below.
        val refreshSnapshot = claimed.getString("kind") in setOf("delete", "delete_transactions", "balance")
        if (refreshSnapshot) {
            OnlinePortal.request("/api/device/snapshot", "PUT", OnlinePortal.snapshot(context), token)
        } else if (claimed.getString("kind") != "retry" && outcome.first && outcome.second.startsWith("Queued ")) {
            // This runs only for an accepted outcome starting with "Queued ", which covers new
            // submissions and shop repeats that are still queued.
            MpesaAutomation.resume(context)
            dispatcher.requestDispatch()
        }
        // The finish report carries at most 300 characters of the result, while the full text is
        // returned to the caller.
        OnlinePortal.request(
            "/api/device/command",
            "POST",
            JSONObject()
                .put("id", id)
                .put("action", "finish")
                .put("accepted", outcome.first)
                .put("result", outcome.second.take(300)),
            token
        )
        if (!refreshSnapshot) {
            OnlinePortal.request("/api/device/snapshot", "PUT", OnlinePortal.snapshot(context), token)
        }
        outcome.second
    } else OnlinePortal.request(
        "/api/device/command",
        "POST",
        JSONObject().put("id", id).put("action", "decline").put("result", "Declined by operator."),
        token
    ).let { "Request declined." }
}

/**
 * Accepted maps to true with "Queued <transaction id>", the prefix runPortalRequest checks before
 * dispatching. Rejected maps to false with its reasons joined by ", ".
 */
internal fun submissionMessage(submission: PreparedExecutionQueue.Submission): Pair<Boolean, String> =
    when (submission) {
        is PreparedExecutionQueue.Submission.Accepted -> true to "Queued ${submission.transaction.id}"
        is PreparedExecutionQueue.Submission.Rejected -> false to submission.reasons.joinToString()
    }
