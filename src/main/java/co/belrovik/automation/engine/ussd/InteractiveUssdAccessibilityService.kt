/*
 * Watches carrier USSD windows through accessibility events and a main-looper polling loop,
 * narrows each window to a dialog node with dialogRoot, and routes it to one of three modes: an
 * interactive attempt, a signature-learning offer, or an airtime balance refresh. handleDialog
 * classifies the dialog text and handles each case: dial failures are dismissed and finished by a
 * delayed follow-up, learning prompts go to UssdSignatureLearning, and attempt screens go to the
 * session's runner, whose reply is typed with set-text and then sent with a click. Timing state
 * (carrierKey, lastCarrierEvent, disappearedAt) lives in the service. Per-attempt state lives on
 * the session object and is changed under synchronized(InteractiveUssdSession). onServiceConnected
 * starts the polling runnable, and onDestroy stops it and ends any active work.
 */
package co.belrovik.automation.engine.ussd

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import co.belrovik.automation.engine.execution.CarrierResultClassifier
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.PreparedExecutionQueue
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.execution.UssdSequenceRunner
import co.belrovik.automation.engine.messages.MpesaAutomation
import com.zalberen.agent.ussd.baseline.UssdMenuOptionParser
import kotlin.collections.ArrayDeque

/**
 * Reads carrier USSD dialogs and answers them for the active interactive session, for
 * signature learning, or for an airtime balance refresh.
 */
class InteractiveUssdAccessibilityService : AccessibilityService() {
    /**
     * elapsedRealtime of the last dialog that got past the acceptance and dial-failure checks, or
     * 0 when none was seen for the current key. The poll uses it to skip reading the window within
     * 150 ms of an event, and learning uses it to start the disappearance timer only after a
     * dialog was seen.
     */
    private var lastCarrierEvent = 0L
    /**
     * Either "run:<attemptId>" or "learn:<offerId>", naming whose dialog the timing fields
     * describe. When it changes, lastCarrierEvent and disappearedAt are reset so timing from one
     * session never carries over to another.
     */
    private var carrierKey: String? = null
    /**
     * Case-insensitive, whole-word match for carrier messages meaning the dial or session failed;
     * for example "Connection problem or invalid MMI code." matches on "connection problem". Used
     * to accept non-dialog windows in dialogRoot, to branch in handleDialog, and to detect whether
     * the error is still shown after dismissal.
     */
    private val dialFailure = Regex(
        "(?i)\\b(?:call\\s+not\\s+sent|request\\s+not\\s+sent|connection\\s+(?:problem|error|failed)|" +
            "network\\s+(?:problem|error|failure|failed|unavailable)|unable\\s+to\\s+connect|" +
            "failed\\s+to\\s+connect|invalid\\s+(?:mmi(?:\\s+code)?|ussd(?:\\s+code)?)|" +
            "ussd\\s+(?:session\\s+)?(?:cancelled|canceled|terminated|failed)|" +
            "no\\s+active\\s+(?:ussd\\s+)?(?:session|menu))\\b"
    )
    /**
     * Multiline and anchored, so it matches only a line made up of the phrase alone, such as
     * "Invalid choice. Try again"; a line like "Invalid choice, select 1" does not match.
     */
    private val choiceError = Regex("(?im)^\\s*invalid (?:choice|option|selection)[.,!]?\\s*(?:try again[.,!]?)?\\s*$")
    /**
     * A screen containing pin, otp or password as a whole word is never answered automatically.
     */
    private val sensitivePrompt = Regex("(?i)\\b(?:pin|otp|password)\\b")
    /**
     * elapsedRealtime when learning first found no carrier window after one had been seen; null
     * while a dialog is visible or after a key change.
     */
    private var disappearedAt: Long? = null
    /**
     * Main-looper handler, so the poll and the dismissal follow-ups run one at a time on the main
     * thread.
     */
    private val checks = Handler(Looper.getMainLooper())
    /**
     * Polling runnable that reposts itself after every run, waiting 500 ms while idle, 250 ms
     * while a session or learning is active, and 100 ms while actively watching a dialog.
     */
    private val watchDialog = object : Runnable {
        override fun run() {
            val attemptId = InteractiveUssdSession.activeId()
            val learningId = UssdSignatureLearning.activeOfferId()
            // When both an attempt and a learning offer are active, the attempt key wins and the
            // learning branch below is skipped.
            val key = attemptId?.let { "run:$it" } ?: learningId?.let { "learn:$it" }
            val now = SystemClock.elapsedRealtime()
            // A new key, or a return to no key, discards the previous dialog's timing.
            if (key != carrierKey) {
                carrierKey = key
                lastCarrierEvent = 0L
                disappearedAt = null
            }
            var nextCheckMs = if (key == null) 500L else 250L

            // While learning, replay the focused carrier dialog from the polling loop and end
            // learning once the dialog has been gone for four seconds.
            if (learningId != null && attemptId == null && key != null) {
                nextCheckMs = 100L
                // Prefers the focused window's root and falls back to the active window's root;
                // both may be null.
                val root = windows.firstOrNull { it.isFocused }?.root ?: rootInActiveWindow
                val rootPackage = root?.packageName?.toString()
                when {
                    // A visible carrier window clears the disappearance timer and is replayed
                    // through handleDialog, the same as an event would be.
                    root != null && UssdSignatureLearning.isCarrierPackage(rootPackage.orEmpty()) -> {
                        disappearedAt = null
                        dialogRoot(root)?.let { handleDialog(null, learningId, key, it) }
                    }

                    // The timer starts only after handleDialog saw a dialog for this key. Example:
                    // the dialog vanishes at t=10,000 ms and is still gone at 14,000 ms, so
                    // learning ends and lastCarrierEvent is reset so carrierEnded is not called
                    // again on each tick.
                    lastCarrierEvent > 0L -> {
                        // The first miss records the current time, and later misses keep that
                        // start time.
                        val started = disappearedAt ?: now.also { disappearedAt = it }
                        if (now - started >= 4_000L) {
                            UssdSignatureLearning.carrierEnded("Carrier dialog closed before the final landmark.")
                            lastCarrierEvent = 0L
                        }
                    }
                }
            }

            if (attemptId != null && key != null) {
                val currentAttempt = InteractiveUssdSession.current
                when {
                    // The deadline is compared with wall-clock time. An expired attempt ends
                    // through endWithoutResult, which picks UNKNOWN or FAILED from the submission
                    // counters.
                    currentAttempt?.id == attemptId && currentAttempt.terminalStatus == null &&
                        System.currentTimeMillis() >= currentAttempt.deadline -> endWithoutResult(
                        attemptId,
                        "USSD session expired before a final result.",
                    )

                    // Polling only replaces events while replies are allowed, no result is
                    // recorded, and no dial retry is pending.
                    currentAttempt?.id == attemptId && currentAttempt.repliesAuthorized &&
                        currentAttempt.terminalStatus == null && !currentAttempt.retryPending -> {
                        // A carrier dialog may stop sending events, so also read the focused
                        // window on a fixed cadence when no event arrived recently.
                        nextCheckMs = 100L
                        // An event handled within the last 150 ms already covered this window, so
                        // the poll skips it.
                        if (now - lastCarrierEvent >= 150L) {
                            val root = windows.firstOrNull { it.isFocused }?.root
                                ?: rootInActiveWindow
                            val rootPackage = root?.packageName?.toString()
                            if (root != null && UssdSignatureLearning.isCarrierPackage(rootPackage.orEmpty())) {
                                dialogRoot(root)?.let { handleDialog(attemptId, null, key, it) }
                            }
                        }
                    }
                }
            }
            // Runs on every tick for any active attempt id, whether or not a branch above acted.
            attemptId?.let(InteractiveUssdSession::retryTerminalSettlement)
            checks.postDelayed(this, nextCheckMs)
        }
    }

    /**
     * Returns the carrier dialog node: the single visible `android:id/parentPanel` of the root's
     * package, or the root itself when it is a dialog class or shows a visible
     * `android:id/message`. Other carrier windows are accepted only for `com.android.phone` or
     * when they show a dial failure, and then only with exactly one field and one send button,
     * or with a final result and exactly one OK button. The dialog must expose an action button.
     */
    private fun dialogRoot(root: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        // A root with no package name cannot be matched against its own nodes, so it is not a
        // dialog.
        val packageName = root.packageName?.toString() ?: return null
        // singleOrNull gives null when there are two or more visible panels, so the class and
        // message checks below decide instead.
        val carrierDialog = root.findAccessibilityNodeInfosByViewId("android:id/parentPanel")
            .singleOrNull { it.isVisibleToUser && it.packageName?.toString() == packageName }
        val hasMessage = carrierDialog != null ||
            root.className?.toString()?.contains("Dialog", ignoreCase = true) == true ||
            root.findAccessibilityNodeInfosByViewId("android:id/message")
                .any { it.isVisibleToUser && it.packageName?.toString() == packageName }
        if (!hasMessage) {
            // Windows that do not look like dialogs are considered only for carrier packages.
            if (!UssdSignatureLearning.isCarrierPackage(packageName)) return null
            val primaryActions = mutableListOf<AccessibilityNodeInfo>()
            val fields = mutableListOf<AccessibilityNodeInfo>()
            findControls(root, fields, primaryActions, setOf("send", "reply", "submit"))
            // Only the phone package, or any carrier window already showing dial-failure text, may
            // pass as a dialog this way.
            val phoneWindowIsCarrierDialog = packageName == "com.android.phone" ||
                dialFailure.containsMatchIn(collectText(root))
            // The && binds tighter than ||. Example: a phone window with one editable field and
            // one "Send" button passes; so does a window whose text classifies as SUCCEEDED or
            // FAILED and that has exactly one OK button. A window with two fields fails both
            // tests.
            val phoneDialog = phoneWindowIsCarrierDialog && (
                (fields.size == 1 && primaryActions.size == 1) ||
                    CarrierResultClassifier.classify(collectText(root)).status in setOf(
                        TransactionStatus.SUCCEEDED,
                        TransactionStatus.FAILED,
                    ) &&
                    run {
                        val dismissible = mutableListOf<AccessibilityNodeInfo>()
                        findControls(root, mutableListOf(), dismissible, setOf("ok", "okay"))
                        dismissible.size == 1
                    }
                )
            if (!phoneDialog) return null
        }
        // Searching the panel rather than the whole window keeps controls outside the dialog from
        // being counted.
        val dialog = carrierDialog ?: root
        val actions = mutableListOf<AccessibilityNodeInfo>()
        findControls(dialog, mutableListOf(), actions, setOf("ok", "okay", "cancel", "send", "reply", "close", "submit"))
        // A window with text but none of these buttons is ignored, so passive carrier screens are
        // never acted on.
        return dialog.takeIf { actions.isNotEmpty() }
    }

    /**
     * Reports a terminal status for the current attempt without a carrier result, and does nothing
     * if the attempt changed meanwhile.
     */
    private fun endWithoutResult(attemptId: String, reason: String) {
        val attempt = InteractiveUssdSession.current ?: return
        if (attempt.id != attemptId) return

        // Only a session that still has unsent steps is known not to have completed.
        val queue = serviceContextQueue()
        val snapshot = queue.snapshot(attemptId)
        // Example: with 3 queued steps, 2 submissions and none in progress, the result is FAILED.
        // With 3 submissions, a submission in progress, or no snapshot, it is UNKNOWN, because the
        // carrier may have acted.
        val mayHaveCompleted = !(snapshot != null && snapshot.steps.isNotEmpty() &&
            !attempt.submissionInProgress && attempt.submissionCount < snapshot.steps.size)
        InteractiveUssdSession.reportTerminal(
            attemptId,
            if (mayHaveCompleted) TransactionStatus.UNKNOWN else TransactionStatus.FAILED,
            reason,
        )
    }

    internal fun serviceContextQueue(): PreparedExecutionQueue = ExecutionQueueRegistry.get(applicationContext)

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window state and content changes can carry a new carrier screen; other event types
        // are dropped.
        if (event == null || (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)) return
        val packageName = event.packageName?.toString() ?: return
        if (!UssdSignatureLearning.isCarrierPackage(packageName)) return
        val attemptId = InteractiveUssdSession.activeId()
        val learningId = UssdSignatureLearning.activeOfferId()
        // With no attempt, no learning and no balance refresh running, carrier windows are left
        // alone.
        if (attemptId == null && learningId == null && !AirtimeBalanceRefresh.inProgress) return
        // The key is used only on the handleDialog path, which is reached only when an attempt or
        // learning id is set.
        val key = if (attemptId != null) "run:$attemptId" else "learn:$learningId"
        // Prefers the focused window that raised the event, then the active window.
        val root = windows.firstOrNull { it.id == event.windowId && it.isFocused }?.root ?: rootInActiveWindow ?: return
        // Rejects a fallback root that belongs to another window or package than the event.
        if (root.windowId != event.windowId || root.packageName?.toString() != packageName) return
        val carrierRoot = dialogRoot(root) ?: return

        // Balance-refresh mode: the only action is dismissing a reply that the refresh accepted.
        if (attemptId == null && learningId == null) {
            val fields = mutableListOf<AccessibilityNodeInfo>()
            val closes = mutableListOf<AccessibilityNodeInfo>()
            findControls(carrierRoot, fields, closes, setOf("close", "ok", "okay"))
            // Acts only on a dialog with no input field and exactly one close or OK button, and
            // only when acceptCarrierReply returns true for the text and event time.
            if (fields.isEmpty() && closes.size == 1 &&
                AirtimeBalanceRefresh.acceptCarrierReply(collectText(carrierRoot), event.eventTime)
            ) {
                clickEnabledAncestor(closes.single())
            }
            return
        }

        handleDialog(attemptId, learningId, key, carrierRoot)
    }

    /**
     * Shared by the event and polling paths. The order of steps is: the acceptance check for
     * attempts, then the dial-failure handling, then the timing update, then learning prompts, and
     * last the attempt reply logic. When learningId is set, the learning branch returns before any
     * attempt reply is typed.
     */
    private fun handleDialog(
        attemptId: String?,
        learningId: String?,
        key: String,
        carrierRoot: AccessibilityNodeInfo,
    ) {
            // A dialog with no readable text gives nothing to classify.
            val text = collectText(carrierRoot).takeIf { it.isNotBlank() } ?: return
                if (attemptId != null) {
                    val currentAttempt = InteractiveUssdSession.current ?: return
                    // A stale attempt, one not yet allowed to reply, one waiting on a dial retry,
                    // or one already finished is left untouched.
                    if (currentAttempt.id != attemptId || !currentAttempt.repliesAuthorized ||
                        currentAttempt.retryPending ||
                        currentAttempt.terminalStatus != null
                    ) {
                        return
                    }
                    // This acceptance check runs before dial-failure and prompt handling, so an
                    // accepted screen ends the attempt even if it also shows a menu.
                    CarrierResultClassifier.safaricomAcceptance(text)?.let { classification ->
                        synchronized(InteractiveUssdSession) {
                            // The session is read again under the lock because it may have been
                            // replaced between the first check and taking the lock.
                            val latest = InteractiveUssdSession.current ?: return
                            if (latest.id != attemptId || !latest.repliesAuthorized) return
                            val actions = mutableListOf<AccessibilityNodeInfo>()
                            findControls(carrierRoot, mutableListOf(), actions, setOf("cancel", "close", "ok"))
                            InteractiveUssdSession.reportTerminal(
                                attemptId,
                                classification.status,
                                classification.evidence,
                            )
                            // The result is reported first; the dismiss click happens only when
                            // exactly one cancel, close or OK button exists.
                            actions.singleOrNull()?.let(::clickEnabledAncestor)
                        }
                        return
                    }
                }

                if (dialFailure.containsMatchIn(text)) {
                    val actions = mutableListOf<AccessibilityNodeInfo>()
                    findControls(carrierRoot, mutableListOf(), actions, setOf("ok", "okay"))
                    // Null when there are no OK buttons or several, in which case nothing is
                    // dismissed.
                    val okay = actions.singleOrNull()

                    if (attemptId != null) {
                        val failedAttempt = InteractiveUssdSession.current ?: return
                        if (failedAttempt.id != attemptId) return
                        // A retry needs retries left, no submission made or in progress, the
                        // runner still at step 0, and a non-empty queued step list. Example: with
                        // max 2 and count 1 it can retry; with count 2 it cannot.
                        val canRetry =
                            failedAttempt.automaticDialRetryCount <
                                failedAttempt.maxAutomaticDialRetries &&
                                failedAttempt.submissionCount == 0 &&
                                !failedAttempt.submissionInProgress &&
                                failedAttempt.runner.stepIndex() == 0 &&
                                serviceContextQueue().snapshot(attemptId)?.steps
                                    ?.isNotEmpty() == true
                        // Once any reply was submitted or is being submitted, the carrier may have
                        // acted, so the outcome stays UNKNOWN.
                        val outcomeStatus =
                            if (failedAttempt.submissionCount > 0 ||
                                failedAttempt.submissionInProgress
                            ) {
                                TransactionStatus.UNKNOWN
                            } else {
                                // Nothing was submitted yet, so the dial failure is final when the
                                // execution has steps.
                                if (serviceContextQueue().snapshot(attemptId)?.steps?.isNotEmpty() == true) {
                                    TransactionStatus.FAILED
                                } else {
                                    TransactionStatus.UNKNOWN
                                }
                            }

                        // Set before the click so that the poll and later events skip this attempt
                        // while the dialog closes. It is cleared again if the click fails, so the
                        // next event can try once more.
                        failedAttempt.retryPending = true
                        if (okay == null || !clickEnabledAncestor(okay)) {
                            failedAttempt.retryPending = false
                            return
                        }
                        // Clearing carrierSeen and lastScreen makes the redialed session start
                        // from a fresh first screen. The count is raised before the follow-up,
                        // which persists it.
                        if (canRetry) {
                            failedAttempt.carrierSeen = false
                            failedAttempt.lastScreen = ""
                            failedAttempt.automaticDialRetryCount =
                                failedAttempt.automaticDialRetryCount + 1
                        }
                        finishDialErrorAfterDismissal(
                            failedAttempt,
                            carrierRoot.windowId,
                            text,
                            canRetry,
                            outcomeStatus,
                        )
                        return
                    }

                    // Learning has no retry: it dismisses the dialog when there is exactly one OK
                    // button and ends the learning session.
                    okay?.let(::clickEnabledAncestor)
                    UssdSignatureLearning.carrierEnded(
                        "Carrier rejected the USSD dial during signature learning.",
                    )
                    return
                }

                // Marks a visible dialog for this key, which the learning disappearance check
                // depends on.
                if (carrierKey != key) disappearedAt = null
                carrierKey = key
                lastCarrierEvent = SystemClock.elapsedRealtime()
                // carrierSeen is set only on the session whose id matches this attempt.
                InteractiveUssdSession.current?.takeIf { it.id == attemptId }?.let {
                    it.carrierSeen = true
                }

                if (learningId != null) {
                    val fields = mutableListOf<AccessibilityNodeInfo>()
                    val buttons = mutableListOf<AccessibilityNodeInfo>()
                    findControls(carrierRoot, fields, buttons)
                    // Needs exactly one field and one send-like button. The lambda types the reply
                    // and clicks, and returns false if either step fails.
                    if (fields.size == 1 && buttons.size == 1 &&
                        UssdSignatureLearning.onPrompt(text) { reply ->
                            val args = Bundle().apply {
                                putCharSequence(
                                    AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                                    reply,
                                )
                            }
                            fields.single().performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args) &&
                                clickEnabledAncestor(buttons.single())
                        }
                    ) {
                        // When onPrompt returns true, the single cancel button, if there is one,
                        // closes the carrier dialog.
                        val cancels = mutableListOf<AccessibilityNodeInfo>()
                        findControls(carrierRoot, mutableListOf(), cancels, setOf("cancel"))
                        cancels.singleOrNull()?.let(::clickEnabledAncestor)
                    }
                    return
                }

                // Decisions and submission counters change only while holding the session object's
                // lock, which other code holding the same lock also respects.
                synchronized(InteractiveUssdSession) {
                    val currentAttempt = InteractiveUssdSession.current ?: return
                    // Repeats the poll's expiry check so an event arriving after the deadline also
                    // ends the attempt, recording lastError first.
                    if (System.currentTimeMillis() > currentAttempt.deadline) {
                        currentAttempt.lastError = "USSD session expired; outcome unconfirmed"
                        endWithoutResult(currentAttempt.id, "USSD session expired before a final result.")
                        return
                    }
                    val classification = CarrierResultClassifier.classify(text)
                    if (!currentAttempt.repliesAuthorized) return
                    if (text != currentAttempt.lastScreen) Log.i("BingwaEngine", "Carrier prompt received")

                    // Recoverable only when the invalid-choice line comes with menu options that
                    // can still be parsed from the same screen.
                    val recoverableInvalidChoice = choiceError.containsMatchIn(text) &&
                        UssdMenuOptionParser.parse(text).isNotEmpty()
                    // The carrier has not moved past the screen already answered, so nothing is
                    // done until it changes.
                    if (recoverableInvalidChoice && text == currentAttempt.lastSubmittedScreen) return

                    // An invalid-choice screen after the last submitted menu reply gets one
                    // recovery reply per step.
                    val manualMenuRecovery = if (recoverableInvalidChoice &&
                        currentAttempt.submissionCount == currentAttempt.runner.stepIndex() &&
                        currentAttempt.recoveredMenuStep != currentAttempt.runner.stepIndex() &&
                        currentAttempt.lastSubmittedScreen.isNotEmpty() &&
                        currentAttempt.pendingReply == null &&
                        CarrierResultClassifier.classify(
                            choiceError.replace(text, ""),
                        ).status == TransactionStatus.UNKNOWN
                    ) currentAttempt.runner.rejectedMenuReply(text) else null
                    // The && binds tighter than ||: SUCCEEDED is always final, while FAILED is
                    // final only when no recovery reply was produced for an invalid-choice screen.
                    if (classification.status == TransactionStatus.SUCCEEDED ||
                        classification.status == TransactionStatus.FAILED && manualMenuRecovery == null
                    ) {
                        Log.i("BingwaEngine", "Terminal carrier result status=${classification.status}")
                        val actions = mutableListOf<AccessibilityNodeInfo>()
                        findControls(carrierRoot, mutableListOf(), actions, setOf("ok", "okay", "close", "cancel"))
                        // Dismisses the dialog when exactly one button matches, then records the
                        // result.
                        actions.singleOrNull()?.let(::clickEnabledAncestor)
                        InteractiveUssdSession.reportTerminal(
                            currentAttempt.id,
                            classification.status,
                            classification.evidence,
                        )
                        return
                    }
                    // Returns before any field is touched, leaving the prompt for the user.
                    if (sensitivePrompt.containsMatchIn(text)) return
                    val fields = mutableListOf<AccessibilityNodeInfo>()
                    val buttons = mutableListOf<AccessibilityNodeInfo>()
                    findControls(carrierRoot, fields, buttons)
                    // Checked before the runner sees the screen, so an ambiguous layout does not
                    // advance the runner's steps.
                    if (fields.size != 1 || buttons.size != 1) {
                        currentAttempt.lastError = "Ambiguous USSD controls; no reply submitted"
                        return
                    }

                    // Setting lastScreen to this text makes the runner block below skip the
                    // screen, so the recovery reply is what gets typed.
                    if (manualMenuRecovery != null) {
                        currentAttempt.lastScreen = text
                        currentAttempt.pendingReply = manualMenuRecovery
                        currentAttempt.recoveredMenuStep = currentAttempt.runner.stepIndex()
                    }

                    // The runner sees each distinct screen once, and only when no reply is waiting
                    // and the screen was not just answered.
                    if (text != currentAttempt.lastScreen && currentAttempt.pendingReply == null &&
                        text != currentAttempt.lastSubmittedScreen
                    ) {
                        currentAttempt.lastScreen = text
                        when (val decision = currentAttempt.runner.onScreen(text)) {
                            is UssdSequenceRunner.Decision.Reply ->
                                currentAttempt.pendingReply = decision.text

                            is UssdSequenceRunner.Decision.Stopped -> {
                                currentAttempt.lastError = decision.reason
                                InteractiveUssdSession.reportTerminal(
                                    currentAttempt.id,
                                    TransactionStatus.UNKNOWN,
                                    decision.reason,
                                )
                                return
                            }

                            is UssdSequenceRunner.Decision.Awaiting -> Log.i("BingwaEngine", decision.reason)

                            is UssdSequenceRunner.Decision.Completed -> {
                                InteractiveUssdSession.reportTerminal(
                                    currentAttempt.id,
                                    TransactionStatus.SUCCEEDED,
                                    decision.transcript.last(),
                                )
                                return
                            }
                        }
                    }
                    // Never types into the screen that already received a reply.
                    if (currentAttempt.lastSubmittedScreen == text) return
                    val reply = currentAttempt.pendingReply ?: return
                    if (text != currentAttempt.lastScreen) {
                        // The pending reply belongs to a different screen; do not type it here.
                        return
                    }
                    // Checked again right before typing so that two overlapping calls cannot both
                    // submit.
                    if (!currentAttempt.repliesAuthorized ||
                        currentAttempt.submissionInProgress
                    ) {
                        return
                    }
                    val field = fields.single()
                    val button = buttons.single()
                    // While true, endWithoutResult and the dial-failure branch treat the reply as
                    // possibly sent.
                    currentAttempt.submissionInProgress = true
                    val arguments = Bundle().apply {
                        putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, reply)
                    }
                    // When text entry fails, nothing was sent, so the pending reply is kept and
                    // the screen is answered again on its next event or poll.
                    if (!field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)) {
                        currentAttempt.lastError = "Could not enter USSD reply; outcome unconfirmed"
                        currentAttempt.submissionInProgress = false
                        return
                    }
                    // Text was already entered, so a failed click leaves the outcome unconfirmed.
                    val clicked = clickEnabledAncestor(button)
                    if (!clicked) {
                        currentAttempt.lastError = "USSD reply entered but not confirmed; outcome unconfirmed"
                        // The reply is dropped rather than kept, so the same text is not typed a
                        // second time over text already entered.
                        currentAttempt.pendingReply = null
                        currentAttempt.submissionInProgress = false
                        return
                    }
                    // Marks this screen as answered, which blocks any resubmission until the
                    // carrier shows a different screen.
                    currentAttempt.lastSubmittedScreen = currentAttempt.lastScreen
                    currentAttempt.pendingReply = null
                    // Recovery replies are not counted, which keeps submissionCount equal to the
                    // runner's step index for later checks.
                    if (manualMenuRecovery == null) currentAttempt.submissionCount += 1
                    Log.i("BingwaEngine", "Carrier reply submitted; step=${currentAttempt.submissionCount}")
                    currentAttempt.submissionInProgress = false
                }
    }

    /**
     * Finishes a dial error after its OK was clicked. It waits up to 2 s, checking every 50 ms,
     * for the error dialog to leave; it then saves or starts a retry, or reports a terminal status
     * with the carrier text.
     */
    private fun finishDialErrorAfterDismissal(
        session: InteractiveUssdSession.Session,
        errorWindowId: Int,
        carrierText: String,
        retryAllowed: Boolean,
        status: TransactionStatus,
    ) {
        val deadline = SystemClock.elapsedRealtime() + 2_000L
        checks.post(object : Runnable {
            override fun run() {
                // Stops when the session object was replaced, the retry flag was cleared
                // elsewhere, or a result was already recorded.
                if (InteractiveUssdSession.current !== session ||
                    !session.retryPending ||
                    session.terminalStatus != null
                ) {
                    return
                }
                // Finds the error window by id; the active-window fallback counts only if it is
                // the same window.
                val errorRoot = windows.firstOrNull {
                    it.id == errorWindowId
                }?.root ?: rootInActiveWindow?.takeIf { it.windowId == errorWindowId }
                // A missing window counts as closed; only visible dial-failure text counts as
                // still shown.
                val stillVisible = errorRoot?.let { collectText(it) }
                    ?.let(dialFailure::containsMatchIn) == true
                // Example: clicked at t, still visible at t+1,950 ms, so it checks again; still
                // visible at t+2,000 ms, so it gives up and reports the dialog did not close.
                if (stillVisible && SystemClock.elapsedRealtime() < deadline) {
                    checks.postDelayed(this, 50L)
                    return
                }
                // A retry is attempted only when the error dialog actually closed.
                if (!stillVisible && retryAllowed) {
                    // An exception while saving is logged and treated as not saved.
                    val persisted = try {
                        serviceContextQueue().deferDialRetry(
                            session.id,
                            session.automaticDialRetryCount,
                        )
                    } catch (error: Exception) {
                        Log.e("BingwaEngine", "Could not save deferred dial retry", error)
                        false
                    }
                    // Once the retry is saved, the session is disarmed without reporting a result,
                    // and retryPending is left set.
                    if (persisted) {
                        InteractiveUssdSession.disarm(session.id)
                        return
                    }
                    // If saving failed, a direct retry is tried, and its success also ends this
                    // follow-up.
                    if (AdvancedUssdDialBridge.retryAfterDialog(applicationContext, session.id)) return
                }
                // Cleared before reporting so the session no longer looks like it is waiting on a
                // retry.
                session.retryPending = false
                val reason = when {
                    stillVisible -> "Android did not close the dial error dialog."
                    retryAllowed -> "Automatic dial retry could not start."
                    else -> {
                        "Dial error after ${session.automaticDialRetryCount} automatic retry attempt(s)."
                    }
                }
                InteractiveUssdSession.reportTerminal(
                    session.id,
                    status,
                    "$reason Carrier message: ${carrierText.take(300)}",
                )
            }
        })
    }

    /**
     * Clicks the node or one of up to three ancestors, picking the first that is enabled and
     * clickable and accepts the click; a refused click moves on to the parent. Example: a "Send"
     * TextView inside a clickable row makes the row get clicked. Returns false if none of the four
     * levels clicks.
     */
    private fun clickEnabledAncestor(node: AccessibilityNodeInfo): Boolean {
        var current: AccessibilityNodeInfo? = node
        repeat(4) {
            if (current == null) return false
            if (current!!.isEnabled && current!!.isClickable &&
                current!!.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            ) return true
            current = current!!.parent
        }
        return false
    }

    /**
     * Breadth-first scan that collects editable fields and buttons whose label, taken from text or
     * else content description, trimmed and lower-cased, exactly equals an action label. "Send "
     * matches "send", but "Send now" does not.
     */
    private fun findControls(
        root: AccessibilityNodeInfo,
        fields: MutableList<AccessibilityNodeInfo>,
        buttons: MutableList<AccessibilityNodeInfo>,
        actionLabels: Set<String> = setOf("send", "reply", "ok", "submit"),
    ) {
        val queue = ArrayDeque<AccessibilityNodeInfo>().apply { add(root) }
        var visited = 0
        // The limits of 80 visited nodes and 20 children per node bound the work on large or deep
        // windows; controls beyond them are not found.
        while (queue.isNotEmpty() && visited < 80) {
            visited++
            val node = queue.removeFirst()
            // Invisible or disabled nodes are not collected, but their children are still scanned.
            if (node.isVisibleToUser && node.isEnabled) {
                if (node.isEditable) fields += node
                val label = (node.text?.toString() ?: node.contentDescription?.toString()).orEmpty().trim().lowercase()
                if (label in actionLabels) {
                    // A non-clickable label with a clickable parent adds the label itself, and
                    // clickEnabledAncestor later climbs to the parent.
                    if (node.isClickable) buttons += node else node.parent?.takeIf { it.isClickable }?.let { buttons += node }
                }
            }
            repeat(node.childCount.coerceAtMost(20)) { node.getChild(it)?.let(queue::add) }
        }
    }

    /**
     * Breadth-first scan, with the same node limits as findControls, that gathers the screen text
     * used for every classification and screen comparison.
     */
    internal fun collectText(root: AccessibilityNodeInfo): String {
        val queue = ArrayDeque<AccessibilityNodeInfo>().apply { add(root) }
        val text = mutableListOf<String>()
        var visited = 0
        while (queue.isNotEmpty() && visited < 80) {
            visited++
            val node = queue.removeFirst()
            // Nodes from another package, and invisible nodes, are skipped together with all their
            // children.
            if (node.packageName?.toString() != root.packageName?.toString()) continue
            if (!node.isVisibleToUser) continue
            // Editable, clickable and Button nodes are left out, so button labels and typed
            // replies do not change the screen text.
            if (!node.isEditable && !node.isClickable && node.className?.toString() != "android.widget.Button") node.text?.toString()?.takeIf { it.isNotBlank() }?.let { text += it }
            repeat(node.childCount.coerceAtMost(20)) { node.getChild(it)?.let(queue::add) }
        }
        // Repeated strings are dropped, for example the same text on a parent and a child. The
        // result is joined by newlines and cut to 4,000 characters.
        return text.distinct().joinToString("\n").take(4_000)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        serviceInfo = serviceInfo.apply {
            // A timeout of 0 delivers events without batching delay.
            notificationTimeout = 0
            // View ids are needed for the "android:id/..." lookups in dialogRoot, and interactive
            // windows are needed for the windows list used everywhere.
            flags = flags or
                AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS or
                AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
        }
        // Removing first prevents a reconnect from running two polling loops.
        checks.removeCallbacks(watchDialog)
        // Start polling for a dialog that may already be showing.
        checks.post(watchDialog)
        // Stored on the session object for use while the service is connected; it is cleared in
        // onDestroy.
        InteractiveUssdSession.serviceContext = applicationContext
        MpesaAutomation.resume(applicationContext)
        Log.i("BingwaEngine", "USSD Accessibility connected")
    }

    /**
     * Interruptions need no handling; any work stays tied to the session state.
     */
    override fun onInterrupt() = Unit

    override fun onDestroy() {
        // Stops the polling loop before ending sessions so that no tick runs against a service
        // being destroyed.
        checks.removeCallbacks(watchDialog)
        // End any active session when the service goes away.
        InteractiveUssdSession.activeId()?.let {
            endWithoutResult(it, "USSD Accessibility disconnected.")
        }
        // Called whether or not learning is active.
        UssdSignatureLearning.carrierEnded("USSD Accessibility disconnected.")
        InteractiveUssdSession.serviceContext = null
        super.onDestroy()
    }
}
