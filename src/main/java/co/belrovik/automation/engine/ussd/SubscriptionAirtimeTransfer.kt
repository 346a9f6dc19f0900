/*
 * Sends a fixed-amount airtime transfer over USSD from a chosen SIM and decides whether it went
 * through. transfer reserves the SIM through AirtimeBalanceRefresh, reads the balance, and checks
 * it covers the amount. It then calls onBeforeDial, dials the transfer code and sorts the carrier
 * reply with the regexes at the end. A reply that looks like a transfer but lacks a full receipt
 * goes to verifyDebit, which looks for a balance drop of exactly the amount. Each path that holds
 * a reservation releases it before calling done.
 */
package co.belrovik.automation.engine.ussd

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import co.belrovik.automation.engine.execution.CarrierResultClassifier
import java.math.BigDecimal

object SubscriptionAirtimeTransfer {
    const val RECIPIENT = "0700000000"
    /**
     * Passed to sendTransfer as the wait for a matching carrier reply.
     */
    private const val TRANSFER_TIMEOUT_MS = 45_000L

    /**
     * Minimum time between starting the dial and checking the debit.
     */
    private const val VALIDATION_WINDOW_MS = 5_000L
    /**
     * Deadline, counted from the dial, for proof of the debit; verifyDebit uses what is left of it
     * as the balance read timeout.
     */
    private const val DEBIT_EVIDENCE_WINDOW_MS = 20_000L

    /**
     * NotSent is only produced before anything is dialed; Unverified only after, when the reply or
     * the debit cannot be proven.
     */
    sealed interface Result {
        data object Complete : Result
        data class Declined(val reason: String) : Result
        data class Unverified(val reason: String) : Result
        data class NotSent(val reason: String) : Result
    }

    enum class Phase { CHECKING_BALANCE, TRANSFERRING, VERIFYING }

    fun transfer(context: Context, slot: Int, subscriptionId: Int, amount: Int,
                 onPhase: (Phase) -> Unit = {}, onBeforeDial: () -> Boolean,
                 done: (Result) -> Unit) {
        if (amount <= 0) {
            done(Result.NotSent("Choose a subscription plan before sending airtime.")); return
        }
        // BigDecimal comparisons use compareTo, which ignores scale, so 50 and 50.00 count as
        // equal.
        val price = BigDecimal.valueOf(amount.toLong())
        AirtimeBalanceRefresh.reserve(context, slot, subscriptionId,
            unavailable = { done(Result.NotSent(it)) }) { reservation ->
            onPhase(Phase.CHECKING_BALANCE)
            reservation.readBalance { before, refreshError ->
                if (before == null) {
                    reservation.release()
                    done(Result.NotSent(refreshError ?: "Could not verify the airtime balance."))
                    return@readBalance
                }
                // For example, balance 49.50 with amount 50 gives Declined, and nothing is dialed.
                if (before < price) {
                    reservation.release()
                    val balance = before.toPlainString()
                    done(Result.Declined("Insufficient airtime. Balance KSh $balance, plan KSh $amount."))
                    return@readBalance
                }
                if (!reservation.stillOnSelectedSim()) {
                    reservation.release()
                    done(Result.NotSent("The selected SIM is no longer active.")); return@readBalance
                }
                onPhase(Phase.TRANSFERRING)
                // Last gate before dialing; false aborts with the reservation released.
                if (!onBeforeDial()) {
                    reservation.release()
                    done(Result.NotSent("The payment attempt could not be saved. No airtime was sent.")); return@readBalance
                }
                // Taken just before the dial so both windows are measured from the same point.
                val started = SystemClock.elapsedRealtime()
                reservation.sendTransfer(
                    "*140*$amount*$RECIPIENT#", TRANSFER_TIMEOUT_MS,
                    matches = { message ->
                        // A confirmation prompt is never a final answer; a decline or a full receipt is.
                        if (confirmPrompt.containsMatchIn(message)) false
                        else decline.containsMatchIn(message) || hasTransferReceipt(message, price)
                    }
                ) { dialed ->
                    val message = (dialed as? AndroidUssdTransport.Result.Response)?.text?.trim().orEmpty()
                    // Declines are checked first because a reply such as "airtime transfer failed"
                    // also matches transferResponse.
                    when {
                        decline.containsMatchIn(message) -> {
                            reservation.release()
                            done(Result.Declined("The carrier declined the airtime transfer."))
                        }
                        // A dial has already happened here, so an empty, prompting, rejected or
                        // unrelated reply is Unverified rather than NotSent.
                        message.isBlank() || confirmPrompt.containsMatchIn(message) ||
                            CarrierResultClassifier.rejection(message) != null ||
                            !transferResponse.containsMatchIn(message) -> {
                            reservation.release()
                            done(Result.Unverified("The carrier did not confirm the airtime transfer."))
                        }
                        else -> {
                            onPhase(Phase.VERIFYING)
                            // For example, a reply after 1200 ms waits another 3800 ms; a reply
                            // after 6000 ms is checked at once.
                            val elapsed = SystemClock.elapsedRealtime() - started
                            // Give the carrier at least the validation window before checking the debit.
                            Handler(Looper.getMainLooper()).postDelayed({
                                verifyDebit(reservation, before, price, message, started) {
                                    reservation.release(); done(it)
                                }
                            }, (VALIDATION_WINDOW_MS - elapsed).coerceAtLeast(0L))
                        }
                    }
                }
            }
        }
    }

    private fun verifyDebit(reservation: AirtimeBalanceRefresh.Reservation, before: BigDecimal,
                            price: BigDecimal, message: String, started: Long, done: (Result) -> Unit) {
        // A full receipt is enough on its own, without another balance read.
        if (hasTransferReceipt(message, price)) { done(Result.Complete); return }
        // For example, starting 7000 ms after the dial leaves 13000 ms for the balance read.
        val remaining = DEBIT_EVIDENCE_WINDOW_MS - (SystemClock.elapsedRealtime() - started)
        val unverified = Result.Unverified("Could not verify that the selected SIM was debited the exact plan amount.")
        if (remaining <= 0L) { done(unverified); return }
        reservation.readBalance(remaining) { after, _ ->
            val exactDebit = after != null && before.subtract(after).compareTo(price) == 0
            // Checked again because the read may return after the window has closed.
            val withinWindow = SystemClock.elapsedRealtime() - started <= DEBIT_EVIDENCE_WINDOW_MS
            done(if (exactDebit && withinWindow) Result.Complete else unverified)
        }
    }

    /**
     * Only the first line counts, and it is cut where a new or remaining balance phrase starts.
     * For "You have shared Ksh 20 with 0700000000. Your new balance is Ksh 50" and amount 50, only
     * 20 is left to match, so the result is false.
     */
    internal fun hasTransferReceipt(message: String, amount: BigDecimal): Boolean {
        val firstLine = message.lineSequence().firstOrNull()?.trim() ?: return false
        val receipt = firstLine.substring(0, balanceInReceipt.find(firstLine)?.range?.first ?: firstLine.length)
        if (!completedTransfer.containsMatchIn(receipt) || !recipient.containsMatchIn(receipt)) return false
        // Commas are removed, so "1,000" compares as 1000.
        return money.findAll(receipt).any { it.groupValues[1].replace(",", "").toBigDecimalOrNull()?.compareTo(amount) == 0 }
    }

    private val completedTransfer = Regex("""(?i)\b(?:you (?:have )?(?:successfully )?(?:transferred|shared)|airtime (?:was |has been )?(?:successfully )?(?:transferred|shared)|(?:airtime |sambaza )transfer (?:was |is )?successful)\b""")
    private val transferResponse = Regex("""(?i)\b(?:sambaza|airtime\s+transfer|transferred|shared|transfer\s+request|request\s+(?:was\s+|is\s+|has\s+been\s+)?(?:received|submitted|accepted|processed)|process(?:ing)?\s+(?:your\s+)?request)\b""")
    /**
     * The digit lookarounds stop the number from matching inside a longer run of digits.
     */
    private val recipient = Regex("""(?<!\d)(?:0700000000|\+?254700000000)(?!\d)""")
    /**
     * Group 1 holds the figure after the currency prefix, with optional thousands commas and up to
     * two decimals.
     */
    private val money = Regex("""(?i)\b(?:kes|kshs?\.?|shs?\.?)\s*([0-9]+(?:,[0-9]{3})*(?:\.[0-9]{1,2})?)\b(?![.,]\d)""")
    private val balanceInReceipt = Regex("""(?i)\b(?:new|remaining|current)\s+(?:airtime\s+)?bal(?:ance)?\b""")
    /**
     * Replies asking the user to confirm, select or press a key. They are never taken as a final
     * answer.
     */
    private val confirmPrompt = Regex("""(?i)\b(?:confirm\s+(?:this|the|your|transfer|to\s+send)|please\s+(?:confirm|select|reply|enter)|(?:reply|press|enter)\s+\d+|(?:yes|confirm)\s*/\s*(?:no|cancel))\b""")
    private val decline = Regex("""(?i)\b(?:(?:insufficient|not enough)\s+(?:available\s+)?(?:airtime|credit|balance|funds)|(?:airtime\s+)?transfer\s+(?:has\s+|was\s+)?(?:failed|declined|rejected|unsuccessful|cancelled|canceled)|(?:unable to|could not|cannot|can['’]t)\s+(?:transfer|sambaza)|invalid\s+(?:amount|recipient|phone number)|(?:maximum|minimum)\s+(?:amount|balance|transfer)|(?:daily|transfer)\s+limit\s+(?:reached|exceeded))\b""")
}
