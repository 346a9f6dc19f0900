/*
 * Records a USSD offer sequence as a list of landmark steps while it runs once against live
 * carrier menus. The process holds at most one learning session at a time. start opens a session,
 * onPrompt feeds each carrier screen to the sequence runner, records one step per reply and
 * submits that reply, and finish turns the session into a stored result. capture returns live
 * progress or the finished result for an offer, and stop discards both. The two-minute timeout is
 * only checked when activeOfferId runs, and every method that changes state is synchronized on the
 * object.
 */
package co.belrovik.automation.engine.ussd

import co.belrovik.automation.engine.execution.LearnedSignatureStore
import co.belrovik.automation.engine.execution.PreparedOfferExecution
import co.belrovik.automation.engine.execution.UssdSequenceRunner
import com.zalberen.agent.ussd.baseline.UssdMenuOptionParser

object UssdSignatureLearning {
    /**
     * When this number appears in a reply or title, it is replaced with the {RECIPIENT}
     * placeholder before the step is stored.
     */
    const val INTERNAL_RECIPIENT = "0700000000"

    data class Capture(
        val steps: List<LearnedSignatureStore.Step>,
        val complete: Boolean,
        val message: String
    )

    private class Session(
        val offerId: String,
        val total: Int,
        val runner: UssdSequenceRunner
    ) {
        // A learning session expires two minutes after it starts.
        val deadline = System.currentTimeMillis() + 120_000
        val steps = mutableListOf<LearnedSignatureStore.Step>()
        /**
         * A screen identical to the last one is ignored, so a redrawn menu does not advance the
         * sequence twice.
         */
        var lastScreen: String? = null
        /**
         * This is true while send runs, so a nested onPrompt call made during submission is
         * ignored.
         */
        var busy = false
        var progress = "Waiting for the carrier menu"
    }

    private var session: Session? = null
    /**
     * Holds the last finished capture, keyed by offer id, until stop is called or a new session
     * starts.
     */
    private var result: Pair<String, Capture>? = null

    @Synchronized
    fun start(snapshot: PreparedOfferExecution): Boolean {
        // Refused while a session is running or unexpired, when the offer has no steps, or while
        // an interactive USSD session is active.
        if (activeOfferId() != null || snapshot.steps.isEmpty() || InteractiveUssdSession.activeId() != null) return false
        result = null
        session = Session(snapshot.offerId, snapshot.steps.size, UssdSequenceRunner(snapshot, true))
        return true
    }

    fun isCarrierPackage(pkg: String): Boolean = pkg in setOf(
        "com.android.phone", "com.google.android.dialer", "com.samsung.android.dialer",
        "com.oplus.dialer", "com.coloros.dialer", "com.android.server.telecom"
    ) || pkg.startsWith("com.oplus.phone") || pkg.startsWith("com.coloros.phone")

    @Synchronized
    fun capture(offerId: String): Capture? {
        // This call is made only for its side effect: an expired session becomes a timed-out
        // result before the lookup below.
        activeOfferId()
        // A live session reports the steps so far as incomplete, with its current progress text.
        session?.let { if (it.offerId == offerId) return Capture(it.steps.toList(), false, it.progress) }
        return result?.takeIf { it.first == offerId }?.second
    }

    @Synchronized
    fun stop(offerId: String) {
        if (session?.offerId == offerId) session = null
        if (result?.first == offerId) result = null
    }

    @Synchronized
    fun activeOfferId(): String? {
        val running = session ?: return null
        if (System.currentTimeMillis() < running.deadline) return running.offerId
        // For example, expiry after 1 of 3 steps gives "Learning timed out after 1 of 3
        // landmarks." followed by the last progress text.
        finish(
            running, false,
            "Learning timed out after ${running.steps.size} of ${running.total} landmarks. ${running.progress}"
        )
        return null
    }

    /**
     * finish is not synchronized itself and is only called from synchronized methods.
     */
    private fun finish(running: Session, complete: Boolean, message: String) {
        result = running.offerId to Capture(running.steps.toList(), complete, message)
        session = null
    }

    @Synchronized
    fun carrierEnded(message: String) {
        val active = session ?: return
        finish(active, false, message)
    }

    @Synchronized
    fun onPrompt(screen: String, send: (String) -> Boolean): Boolean {
        val active = session ?: return false
        if (active.busy || screen.isBlank() || active.lastScreen == screen) return false
        // A sensitive prompt ends learning without recording or sending anything.
        if (Regex("(?i)\\b(pin|otp|password|secret)\\b").containsMatchIn(screen)) {
            finish(active, false, "Learning stopped at a sensitive prompt.")
            return true
        }
        active.lastScreen = screen
        val decision = active.runner.onScreen(screen)
        if (decision is UssdSequenceRunner.Decision.Reply) {
            // Only an unambiguous menu option is used as the landmark label.
            val option = UssdMenuOptionParser.parse(screen).singleOrNull { it.digit == decision.text }
            val rawTitle = option?.let { "${it.digit}: ${it.label}" } ?: screen.trim()
            val reply = decision.text.replace(INTERNAL_RECIPIENT, "{RECIPIENT}")
            // When the entire reply is the recipient number, the title is only the placeholder, so
            // the screen text is not stored.
            val title = if (reply == "{RECIPIENT}") "{RECIPIENT}" else rawTitle.replace(INTERNAL_RECIPIENT, "{RECIPIENT}")
            if (title.length > 300) {
                finish(active, false, "The carrier prompt is too long to store as a landmark.")
                return true
            }
            val captured = LearnedSignatureStore.Step(title, reply)
            // On the last step the reply is recorded but not sent; for example, with total 3 this
            // happens when the runner reports nextStep 3.
            if (decision.nextStep == active.total) {
                active.steps += captured
                finish(active, true, "Final landmark captured. Review and save.")
                return true
            }
            active.busy = true
            // The reply still holding the real number is sent, and busy is cleared even if send
            // throws.
            val submitted = try { send(decision.text) } finally { active.busy = false }
            if (!submitted) {
                finish(active, false, "Could not submit the learning reply.")
                return true
            }
            // A step is recorded only after its reply was submitted successfully.
            active.steps += captured
            active.progress = "Captured ${active.steps.size} of ${active.total} landmarks. Waiting for the next carrier menu."
        } else if (decision is UssdSequenceRunner.Decision.Awaiting) {
            active.progress = decision.reason
        } else if (decision is UssdSequenceRunner.Decision.Stopped) {
            finish(active, false, decision.reason)
            return true
        }
        // The result is true only when this call ended the session.
        return false
    }
}
