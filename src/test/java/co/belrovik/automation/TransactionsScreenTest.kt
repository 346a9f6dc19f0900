/*
 * Drives the Transactions screen under Robolectric and Compose, checking each row action and
 * filter against the execution queue the screen reads. Each test seeds its state directly: queue
 * rows settled through settled(), received SMS, a schedule, or a rewritten journal. It then
 * launches the app, dismisses the "Maybe later" prompt, opens Transactions and clicks the row or
 * filter under test. The screen loads its rows off the main thread, so every row lookup waits up
 * to 15 seconds before clicking. Outcomes are read back from the queue in ExecutionQueueRegistry
 * rather than from the UI.
 */
package co.belrovik.automation

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.AppTestSupport.await
import co.belrovik.automation.AppTestSupport.openPage
import co.belrovik.automation.engine.execution.ExecutionJournal
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.OfferScheduler
import co.belrovik.automation.engine.execution.PreparedExecutionQueue
import co.belrovik.automation.engine.execution.Transaction
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.MpesaAutomation
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.ui.screens.transactions.UnmatchedReceiptResolution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class TransactionsScreenTest {
    /**
     * The empty rule launches nothing itself; AppTestSupport.launch starts the activity, and the
     * rule then finds its composition.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A second catalog offer, copied from the shared one with its own id, price 50 and code;
     * settled() uses it by default, so a failed row can later be swapped to the shared offer.
     */
    private val minutes = AppTestSupport.offer.copy(id = "minutes-250", name = "250 minutes", priceKes = 50, initialUssdTemplate = "*180*5*3*{PHONE}#")
    /**
     * Looked up through the registry on every access, so after AppTestSupport.resetQueue the test
     * uses whatever queue the registry holds then, not one captured when the test instance was
     * built.
     */
    private val queue get() = ExecutionQueueRegistry.get(app)

    @Before
    fun phone() {
        AppTestSupport.resetQueue()
        AppTestSupport.phoneReady(app)
        // Chooses SIM slot 0 with subscription id 1; commit writes synchronously, so the choice is
        // in place before any row is submitted or dialed.
        app.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE).edit()
            .putInt("slot", 0).putInt("subscription_id", 1).commit()
        AppTestSupport.saveOffer(app)
        OfferCatalogStore(app).save(minutes)
    }

    /** A Quick Dial row of [offer] for [recipient], dialed and settled with [status]. */
    private fun settled(status: TransactionStatus, recipient: String = "0712345678", offer: String = minutes.id): Transaction {
        // Reads the offer back from the saved catalog by id, so first() throws if @Before saved no
        // offer with that id.
        val submitted = queue.submit(OfferCatalogStore(app).all().first { it.id == offer }, recipient, 0)
        // The cast fails the test at once if the queue refused the submission.
        val id = (submitted as PreparedExecutionQueue.Submission.Accepted).transaction.id
        // The row is claimed before it is completed, as a dispatched row would be; it is the only
        // queued row at this point in every caller.
        queue.claimNext()
        // The same rejection text is stored whatever the status, including SUCCEEDED; the tests
        // here look only at status and recipient.
        queue.complete(id, status, "Carrier rejection: This offer is currently unavailable.")
        // Returns the queue's record after completion, so status and result are the settled ones.
        return queue.transaction(id)!!
    }

    private fun openRow(text: String) {
        AppTestSupport.launch(app)
        rule.onNodeWithText("Maybe later").performClick()
        rule.openPage("Transactions")
        listed(text)
    }

    /** Opens the listed row showing [text] once the screen, which loads off the main thread, shows it. */
    private fun listed(text: String) {
        // Counting nodes via fetchSemanticsNodes does not fail while the list is still empty;
        // waitUntil throws only after 15 s with no match.
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithText requires a single match, so the text must be unique on screen when the
        // row is clicked.
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun action(label: String) {
        rule.onNodeWithText(label).performScrollTo().performClick()
        // Lets the click's work settle before the caller reads the queue.
        rule.waitForIdle()
    }

    @Test
    fun eachFilterShowsItsRowsAndReceipts() {
        settled(TransactionStatus.SUCCEEDED, "0711111111")
        val failed = settled(TransactionStatus.FAILED, "0722222222")
        // Left queued, so this row appears under Pending only.
        queue.submit(minutes, "0733333333", 0)
        // Exact alarms are allowed so that OfferScheduler.create can schedule.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // A one-off schedule an hour ahead that refers to the failed row, which is why that row's
        // number is expected under Scheduled.
        OfferScheduler.create(app, minutes.id, "0744444444", 0, System.currentTimeMillis() + 3_600_000L, daily = false, failedTransactionId = failed.id)
        // Automation is off, so the payment stays unmatched.
        AppTestSupport.receiveSms(app, AppTestSupport.payment("QAB1234567", "77.00"))
        AppTestSupport.receiveSms(app, "QRV7654321 Confirmed. Reversal of transaction QXY1111111 has been reversed. Ksh20.00 is credited to your M-PESA account.")
        AppTestSupport.receiveSms(app, "QPB2222222 Confirmed. Ksh50.00 sent to KPLC PREPAID for account 123 via Paybill on 1/2/24 at 10:00 AM.")
        AppTestSupport.launch(app)
        rule.onNodeWithText("Maybe later").performClick()
        rule.openPage("Transactions")
        // Each filter mapped to the texts it should show exactly once; the unmatched 77.00 receipt
        // is expected under Failed, Pending and Unmatched alike.
        val shown = mapOf(
            "All" to listOf("0711111111", "0722222222", "0733333333", "Ksh77.00", "Reversal of", "via Paybill"),
            "Success" to listOf("0711111111"),
            "Failed" to listOf("0722222222", "Ksh77.00"),
            "Pending" to listOf("0733333333", "Ksh77.00"),
            "Unmatched" to listOf("Ksh77.00"),
            "Scheduled" to listOf("0722222222"),
            "Reversals" to listOf("Reversal of"),
            "Paybill" to listOf("via Paybill"),
        )
        // The All list is the full set of texts that is counted under every filter.
        val every = shown.getValue("All")
        // onFirst is used because a filter label can also appear elsewhere on screen.
        shown.forEach { (filter, texts) ->
            rule.onAllNodesWithText(filter).onFirst().performScrollTo().performClick()
            // Substring matching lets "Ksh77.00" and "Reversal of" match inside the longer receipt
            // texts.
            val counts = { every.map { rule.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().size } }
            // For example, under "Success" this gives [1, 0, 0, 0, 0, 0]: only the first number is
            // present.
            val expected = every.map { if (it in texts) 1 else 0 }
            // The screen loads off the main thread.
            runCatching { rule.waitUntil(15_000) { counts() == expected } }
            // Pairing each text with its count makes a failure name the filter and the exact texts
            // that are off.
            assertEquals("under $filter", every.zip(expected), every.zip(counts()))
        }
    }

    @Test
    fun paidTransactionShowsItsPayment() {
        // With automation on, the payment becomes a queue row whose id is "auto-mpesa-" followed
        // by the message id.
        MpesaAutomation.setEnabled(app, true)
        val messageId = AppTestSupport.receiveSms(app, AppTestSupport.payment("QAB1234567"))
        assertEquals(TransactionStatus.QUEUED, queue.transaction("auto-mpesa-$messageId")!!.status)
        // The row is opened by the payer's name as the payment SMS gives it.
        openRow("JOHN DOE")
        // The payment is read off the main thread.
        rule.await { rule.onAllNodesWithText("M-PESA reference: QAB1234567").fetchSemanticsNodes().isNotEmpty() }
        // The full SMS body is shown as well, checked here by its opening words.
        rule.onNodeWithText("You have received Ksh20.00", substring = true).assertExists()
    }

    @Test
    fun unmatchedReceiptIsResolvedAndCountedOnHome() {
        // Automation stays off, so the 77.00 receipt is stored without any queue row.
        val messageId = AppTestSupport.receiveSms(app, AppTestSupport.payment("QAB1234567", "77.00"))
        AppTestSupport.launch(app)
        rule.onNodeWithText("Maybe later").performClick()
        rule.openPage("Transactions")
        rule.onAllNodesWithText("Unmatched").onFirst().performScrollTo().performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Ksh77.00", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Ksh77.00", substring = true).performScrollTo().performClick()
        rule.onNodeWithText("Mark resolved").performClick()
        // Marking the receipt resolved stores a resolution for that message id, beginning with
        // "COMPLETE:".
        assertTrue(UnmatchedReceiptResolution.get(app, messageId)!!.startsWith("COMPLETE:"))
        rule.openPage("Home")
        // There are no queue rows at all, so the Home tile reading Success and 1 can only come
        // from the resolved receipt.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Success") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun retryRunsTheSavedOfferAgain() {
        // Tokens give execution access; without them a dial stays queued at the gate, as
        // UssdExecutionTest shows.
        AppTestSupport.giveTokens(app, 2)
        // Uses the shared offer, which the carrier answers successfully, so only the retry decides
        // the outcome.
        val failed = settled(TransactionStatus.FAILED, offer = AppTestSupport.offer.id)
        openRow("0712345678")
        action("Retry")
        // The retry reuses the same row id rather than adding a row.
        assertEquals(TransactionStatus.SUCCEEDED, queue.transaction(failed.id)!!.status)
    }

    @Test
    fun retryToAnotherNumberAndWithAnotherOffer() {
        AppTestSupport.giveTokens(app, 3)
        val failed = settled(TransactionStatus.FAILED)
        openRow("0712345678")
        // The row detail's only text field takes the new recipient.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("0722000111")
        action("Retry to this number")
        val retried = queue.transaction(failed.id)!!
        assertEquals("0722000111", retried.recipient)
        // The retry keeps the minutes offer, which the carrier rejects again, so the row moves to
        // the new number but stays FAILED.
        assertEquals(TransactionStatus.FAILED, retried.status)

        // The row is now listed under the new number, so it is found by that number.
        listed("0722000111")
        action("Use ${AppTestSupport.offer.name}")
        val swapped = queue.transaction(failed.id)!!
        // Swapping the offer also runs on the same row id, and the shared offer succeeds.
        assertEquals(AppTestSupport.offer.id, swapped.offerId)
        assertEquals(TransactionStatus.SUCCEEDED, swapped.status)
    }

    @Test
    fun uncertainOutcomeIsAcknowledgedThenMarkedCompleted() {
        val uncertain = settled(TransactionStatus.UNKNOWN)
        // An UNKNOWN outcome counts as unresolved until the operator acknowledges it.
        assertTrue(queue.isUnresolved(uncertain.id))
        openRow("0712345678")
        action("Acknowledge outcome")
        assertFalse(queue.isUnresolved(uncertain.id))
        listed("0712345678")
        action("Mark completed")
        // Mark completed turns the acknowledged UNKNOWN row into SUCCEEDED.
        assertEquals(TransactionStatus.SUCCEEDED, queue.transaction(uncertain.id)!!.status)
    }

    @Test
    fun queuedRowIsCancelled() {
        val submitted = queue.submit(AppTestSupport.offer, "0712345678", 0) as PreparedExecutionQueue.Submission.Accepted
        openRow("0712345678")
        action("Cancel")
        assertEquals(TransactionStatus.CANCELLED, queue.transaction(submitted.transaction.id)!!.status)
    }

    @Test
    fun settledRowsAreHiddenAndDeleted() {
        val hidden = settled(TransactionStatus.FAILED, "0711111111")
        val deleted = settled(TransactionStatus.FAILED, "0722222222")
        openRow("0711111111")
        action("Hide")
        // Hide keeps the row in the queue but drops it from visibleTransactions.
        assertFalse(queue.visibleTransactions().any { it.id == hidden.id })
        listed("0722222222")
        action("Delete")
        // Delete removes the row from the queue entirely.
        assertNull(queue.transaction(deleted.id))
    }

    @Test
    fun failedRowGetsAScheduledRetry() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val failed = settled(TransactionStatus.FAILED)
        openRow("0712345678")
        action("Schedule retry in 1 hour")
        // single() also checks that exactly one schedule was created.
        val schedule = OfferScheduler.list(app).single()
        assertEquals(failed.id, schedule.transactionId)
        // Allows one minute of slack for the time between the click and this check.
        assertTrue(schedule.due > System.currentTimeMillis() + 59 * 60_000L)
    }

    @Test
    fun settledRowsPastRetentionArePruned() {
        val old = settled(TransactionStatus.SUCCEEDED, "0733333333")
        val recent = settled(TransactionStatus.FAILED, "0744444444")
        // The journal as a day-old run left it: the first row finished two days ago.
        val snapshots = listOf(old, recent).map { ExecutionJournal.Entry(it, queue.snapshot(it.id)!!) }
        // Only the succeeded row is backdated by 2 × 86,400,000 ms, which is 172,800,000 ms or two
        // days; the failed row keeps its real finish time.
        ExecutionJournal(app).save(listOf(snapshots[0].copy(transaction = old.copy(finishedAt = System.currentTimeMillis() - 2 * 86_400_000L)), snapshots[1]))
        // Dropping the queue lets the next one load from the rewritten journal.
        AppTestSupport.resetQueue()
        openRow("0744444444")
        // Pruning happens while the app starts, not on the test thread, so the test waits for the
        // old row to disappear.
        rule.waitUntil(15_000) { queue.transaction(old.id) == null }
        assertEquals(recent.id, queue.transactions().single().id)
    }
}
