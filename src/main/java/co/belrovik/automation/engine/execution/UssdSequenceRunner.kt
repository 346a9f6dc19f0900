/*
 * Drives a USSD dialogue through a prepared list of steps, deciding for each received screen
 * whether to send a reply, keep waiting or stop. Callers pass every screen to onScreen, which
 * checks it against the current step's expected prompt (strictly when the snapshot demands
 * signatures), may move a menu reply to a new digit when the option was renumbered, and advances a
 * cursor once per answered step. The session ends only through confirmTerminal, abort or an
 * internal stop, and every later call returns Stopped. The transcript collects screens and
 * terminal evidence in arrival order.
 */
package co.belrovik.automation.engine.execution

import com.zalberen.agent.ussd.baseline.UssdMenuOptionParser
import com.zalberen.agent.ussd.signature.UssdStepSignatureMatcher

class UssdSequenceRunner(
    private val snapshot: PreparedOfferExecution,
    private val learning: Boolean = false
) {
    sealed class Decision {
        /**
         * nextStep is the cursor after advancing, so it equals the count of steps answered so far.
         */
        data class Reply(val text: String, val nextStep: Int) : Decision()
        data class Awaiting(val reason: String) : Decision()
        data class Completed(val transcript: List<String>) : Decision()
        data class Stopped(val reason: String) : Decision()
    }

    private var cursor = 0
    private var closed = false
    private val transcript = mutableListOf<String>()
    /**
     * Holds the step indexes already answered, so a repeated screen cannot trigger a second reply
     * for the same step.
     */
    private val repliesSent = mutableSetOf<Int>()

    fun onScreen(screen: String): Decision {
        if (closed) return Decision.Stopped("Session already closed")
        val text = normalize(screen)
        if (text.isEmpty()) return Decision.Awaiting("Empty USSD response")
        // The screen is recorded before any check, so screens that only cause waiting are kept
        // too, each cut to 1000 characters.
        transcript += screen.take(1000)

        // Never treat generic words as success/failure. A terminal result must be explicitly supplied by the caller.
        if (snapshot.steps.isEmpty()) return Decision.Awaiting("No configured interactive steps; terminal result requires explicit classification")
        if (cursor >= snapshot.steps.size) return Decision.Awaiting("All configured replies sent; awaiting confirmed terminal result")

        val step = snapshot.steps[cursor]
        // For "@MENU" steps the expected prompt is an option label. A label matches when it is
        // equal or starts with it at a word boundary: "data" matches "data bundles" but not
        // "database", while "data:" accepts any continuation.
        if (snapshot.strictSignature && step.reply == "@MENU") {
            val expectedLabel = normalize(step.expectedPrompt)
            val options = UssdMenuOptionParser.parse(screen)
            val candidates = options.filter { option ->
                val actual = normalize(option.label); actual == expectedLabel ||
                    (actual.startsWith(expectedLabel) && (expectedLabel.lastOrNull()?.isLetterOrDigit() != true || actual.getOrNull(expectedLabel.length)?.isLetterOrDigit() != true))
            }
            // The reply is sent only when exactly one option matches and no other option on screen
            // shares its digit.
            val menuOption = candidates.singleOrNull()?.takeIf { selected -> options.count { it.digit == selected.digit } == 1 }
                ?: return Decision.Awaiting("Expected one unambiguous option at step ${cursor + 1}")
            if (!repliesSent.add(cursor)) return Decision.Awaiting("Duplicate menu ignored")
            cursor += 1
            return Decision.Reply(menuOption.digit, cursor)
        }
        val expected = normalize(
            if (step.expectedPrompt == "{RECIPIENT}" && step.reply == snapshot.recipient) "" else
            step.expectedPrompt.replace("{RECIPIENT}", snapshot.recipient)
        )
        // A learned prompt can be only a submenu trigger (for example a
        // Selection: line followed by the actual menu). Do not require the
        // rendered child menu to repeat that wrapper text.
        val savedMenuOption = if (snapshot.strictSignature && !step.expectedPrompt.contains('\n')) {
            UssdMenuOptionParser.parse(step.expectedPrompt).singleOrNull()?.takeIf { it.digit == step.reply }
        } else null
        // Strict text checks are skipped for submenu triggers (a one-option prompt whose digit is
        // the reply) and for the bare recipient step. In learning mode a mismatch waits instead of
        // closing the session.
        if (snapshot.strictSignature && savedMenuOption == null && !(step.expectedPrompt == "{RECIPIENT}" && step.reply == snapshot.recipient)) {
            if (expected.isEmpty()) return stop("Saved signature has an empty prompt at step ${cursor + 1}")
            if (!text.contains(expected)) {
                return if (learning) Decision.Awaiting("Waiting for the configured prompt at step ${cursor + 1}")
                else stop("Learned signature mismatch at step ${cursor + 1}; no reply sent")
            }
        }
        // The pattern accepts ten digits starting with 01 or 07, such as 0712345678. The number is
        // held back until the screen asks for one, with an input verb and a number word on the
        // same line at most 65 characters apart, or shows the expected prompt.
        if (step.reply == snapshot.recipient && step.reply.matches(Regex("^0[17][0-9]{8}$"))) {
            val recipientInputPrompt = Regex("(?i)\\b(?:enter|input|key in|type|provide)\\b[^\\r\\n]{0,65}\\b(?:number|recipient|mobile|phone|msisdn)\\b")
            if (!recipientInputPrompt.containsMatchIn(screen) && (expected.isEmpty() || !text.contains(expected)))
                return Decision.Awaiting("Waiting for a recipient number prompt at step ${cursor + 1}")
        } else if (!snapshot.strictSignature && expected.isEmpty()) {
            val options = UssdMenuOptionParser.parse(screen)
            if (options.isNotEmpty() && options.count { it.digit == step.reply } != 1)
                return Decision.Awaiting("Configured reply is not a unique option at step ${cursor + 1}")
            if (options.isEmpty() && step.reply != "#")
                return Decision.Awaiting("Waiting for the configured menu at step ${cursor + 1}")
        }
        val original = step.reply
        // Multi-line prompts send the saved reply unchanged; a one-option prompt is looked up
        // again on the current screen, and the matcher may return a different digit.
        val reply = if (step.expectedPrompt.contains('\n')) original else {
            val oldOption = UssdMenuOptionParser.parse(step.expectedPrompt).singleOrNull()?.takeIf { it.digit == step.reply }
            if (oldOption != null) {
                val options = UssdMenuOptionParser.parse(screen)
                val counts = options.groupingBy { it.digit }.eachCount()
                if (counts.isNotEmpty() && counts.values.any { it > 1 }) return Decision.Awaiting("Ambiguous option numbers at step ${cursor + 1}")
                val match = UssdStepSignatureMatcher.match(options, oldOption.digit, oldOption.label)
                when (match.verdict) {
                    UssdStepSignatureMatcher.Verdict.MATCH -> original
                    UssdStepSignatureMatcher.Verdict.RELOCATED -> match.relocatedDigit ?: return Decision.Awaiting("Expected option missing")
                    else -> return Decision.Awaiting("Expected option missing at step ${cursor + 1}")
                }
            } else original
        }
        // Marking happens after every waiting check, so a screen that only causes waiting does not
        // use up the step.
        if (!repliesSent.add(cursor)) return Decision.Awaiting("Duplicate menu ignored")
        if (step.reply.isBlank()) return stop("Empty reply at step ${cursor + 1}")
        cursor += 1
        return Decision.Reply(reply, cursor)
    }

    /**
     * Blank evidence leaves the session open; a failure reason keeps only the first 120 characters
     * of the evidence.
     */
    fun confirmTerminal(success: Boolean, evidence: String): Decision {
        if (closed) return Decision.Stopped("Session already closed")
        if (evidence.isBlank()) return Decision.Awaiting("Terminal evidence required")
        transcript += evidence.take(1000)
        closed = true
        return if (success) Decision.Completed(transcript.toList()) else Decision.Stopped("Confirmed failure: ${evidence.take(120)}")
    }

    fun abort(reason: String): Decision = stop(reason)
    /**
     * Returns the digit now showing the previous step's option when the screen lists it once,
     * otherwise null; it is also null before any reply and after the last step.
     */
    fun rejectedMenuReply(screen: String): String? {
        if (closed || cursor <= 0 || cursor >= snapshot.steps.size) return null
        val previous = snapshot.steps[cursor - 1]
        val option = UssdMenuOptionParser.parse(previous.expectedPrompt).singleOrNull()
        val expectedLabel = when {
            previous.reply == "@MENU" -> previous.expectedPrompt
            option != null && option.digit == previous.reply -> option.label
            else -> return null
        }
        val visible = UssdMenuOptionParser.parse(screen).singleOrNull { normalize(it.label) == normalize(expectedLabel) }
            ?: return null
        return visible.digit.takeIf { expected -> UssdMenuOptionParser.parse(screen).count { it.digit == expected } == 1 }
    }
    fun stepIndex(): Int = cursor
    fun transcript(): List<String> = transcript.toList()

    private fun stop(reason: String): Decision {
        closed = true
        return Decision.Stopped(reason)
    }
    /**
     * Trims, lowercases and collapses whitespace runs, so comparisons ignore case and line layout.
     */
    private fun normalize(text: String) = text.trim().lowercase().replace(Regex("\\s+"), " ")
}
