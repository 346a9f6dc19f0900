/*
 * Drives the Messages, SMS Processing and Home screens under Robolectric through a Compose test
 * rule, then checks the stored M-PESA inbox, the execution queue and shared preferences. Each test
 * seeds its state before it launches the app: granted permissions, a saved offer, SMS in the
 * shadow phone inbox or through receiveSms, and preference flags. The queue comes from
 * ExecutionQueueRegistry and is reset before and after every test, so lookups such as
 * auto-mpesa-<id> or mpesa-<id> see only this test's rows. Waits use rule.waitUntil with a 10
 * second limit, polling either the semantics tree through shown or the import flag through
 * imported.
 */
package co.belrovik.automation

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.telephony.SubscriptionManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.AppTestSupport.openPage
import co.belrovik.automation.AppTestSupport.payment
import co.belrovik.automation.AppTestSupport.receiveSms
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.MpesaAutomation
import co.belrovik.automation.engine.messages.MpesaInbox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The Messages and SMS Processing pages, the first SMS import and the automation power button. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter rather than a stored value, so each read goes back to ExecutionQueueRegistry
     * instead of holding the instance seen when the test object was built.
     */
    private val queue get() = ExecutionQueueRegistry.get(app)

    /**
     * Every test starts from the state resetQueue leaves, so transactions from an earlier test
     * can't satisfy a lookup here.
     */
    @Before fun freshQueue() = AppTestSupport.resetQueue()

    /** Test classes that follow may use the registry's queue without resetting it first. */
    @After fun dropQueue() = AppTestSupport.resetQueue()

    @Test
    fun firstStartImportsTheMpesaSmsOnThePhoneWithoutMatching() {
        // The first import reads the phone's SMS, so READ_SMS is granted before the app starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        MpesaAutomation.setEnabled(app, true)
        AppTestSupport.saveOffer(app)
        val now = System.currentTimeMillis()
        // Two phone messages: an M-PESA payment a minute old and a message from a plain number, of
        // which only the payment ends up stored.
        AppTestSupport.phoneInbox(Triple("MPESA", payment("QIM1PO2RT3"), now - 60_000), Triple("0712345678", "BALANCE", now))
        AppTestSupport.launch(app)
        // imported polls the initial_import_v2_complete flag, so the wait ends when the first
        // import finishes, not when a screen appears.
        rule.waitUntil(10_000) { imported() }
        val stored = MpesaInbox(app).use { it.list() }
        // Exactly one stored body, the payment, shows that the plain-number sender was left out.
        assertEquals(listOf(payment("QIM1PO2RT3")), stored.map { it.body })
        // A null transactionId shows the first import stored the payment without matching it, even
        // with automation on and an offer saved.
        assertNull(stored.single().transactionId)
    }

    @Test
    fun missedPaymentScanImportsAndMatchesTheChosenRange() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        // Marking the first import as done up front stops it from running at launch, so any import
        // in this test comes from the scan.
        app.getSharedPreferences("bingwa_sms_import", Context.MODE_PRIVATE).edit().putBoolean("initial_import_v2_complete", true).commit()
        MpesaAutomation.setEnabled(app, true)
        AppTestSupport.saveOffer(app)
        val now = System.currentTimeMillis()
        // One payment a second old and one eight days old (8 × 86,400,000 ms); only the recent one
        // should fall inside the scanned period.
        AppTestSupport.phoneInbox(
            Triple("MPESA", payment("QMI1SS2ED3"), now - 1_000),
            Triple("MPESA", payment("QOL1DE2RR3"), now - 8 * 86_400_000L),
        )
        openMessages()
        rule.onNodeWithText("Scan for missed payments").performScrollTo().performClick()
        // Scan is pressed without changing the range the dialog offers.
        rule.onNodeWithText("Scan").performClick()
        rule.waitUntil(10_000) { shown("Imported 1 M-PESA message(s) and checked the selected period.") }
        // The id is computed from the body and this test's now; the inbox list assertion below
        // checks it against what the scan stored.
        val id = MpesaInbox.messageId(payment("QMI1SS2ED3"), now)
        // Matching queued a transaction under the auto-mpesa- prefix with 0712345678 as recipient.
        assertEquals("0712345678", queue.transaction("auto-mpesa-$id")!!.recipient)
        // Only the recent message was stored, so the eight-day-old payment lay outside the scanned
        // period.
        assertEquals(listOf(id), MpesaInbox(app).use { it.list() }.map { it.id })
    }

    @Test
    fun homeReceiptOpensItsReviewInMessagesAndQueuesTheOffer() {
        // One active SIM with subscription id 3 in slot 0, together with the SIM preference below
        // pointing at the same pair, gives the review a SIM to show and dial with.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).buildSubscriptionInfo(),
        )
        app.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE).edit()
            .putInt("slot", 0).putInt("subscription_id", 3).commit()
        AppTestSupport.saveOffer(app)
        // Automation is paused, so the payment waits unmatched on Home.
        val id = receiveSms(app, payment("QRE1VI2EW3"))
        AppTestSupport.launch(app)
        // Dismisses the prompt that appears after launch, so the Home content can be used.
        rule.onNodeWithText("Maybe later").performClick()
        rule.waitUntil(10_000) { shown("JOHN DOE") }
        rule.onNodeWithText("JOHN DOE").performScrollTo().performClick()
        // The review line shows amount, recipient and SIM, where slot 0 from the preferences reads
        // as SIM 1.
        rule.waitUntil(10_000) { shown("KSh 20.00 · 0712345678 · SIM 1") }
        rule.onNodeWithText("Confirm reprocess").performClick()
        // A reprocess confirmed from the review queues under mpesa-<id>, without the auto- prefix
        // that automation uses in the other tests.
        val row = queue.transaction("mpesa-$id")!!
        assertEquals("0712345678", row.recipient)
        // The stored message now points at the queued transaction, so the payment counts as
        // matched.
        assertEquals(row.id, MpesaInbox(app).use { it.historyMessage(id) }!!.transactionId)
    }

    @Test
    fun reprocessMatchesAStoredPaymentAgain() {
        // The payment is received before automation is switched on, so it is stored unmatched and
        // the match must come from Reprocess.
        AppTestSupport.saveOffer(app)
        val id = receiveSms(app, payment("QRE1PR2OC3"))
        MpesaAutomation.setEnabled(app, true)
        openMessages()
        rule.onNodeWithText("Reprocess").performScrollTo().performClick()
        rule.waitUntil(10_000) { shown("Message reprocessed.") }
        rule.onNodeWithText("Matched").assertExists()
        // Reprocess with automation on queues under the auto-mpesa- prefix and leaves the row
        // QUEUED.
        assertEquals(TransactionStatus.QUEUED, queue.transaction("auto-mpesa-$id")!!.status)
    }

    @Test
    fun reprocessReportsAnInboxThatCannotBeRead() {
        AppTestSupport.phoneReady(app)
        app.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE).edit()
            .putInt("slot", 0).putInt("subscription_id", 1).commit()
        AppTestSupport.saveOffer(app)
        receiveSms(app, payment("QER1RO2RS3"))
        openMessages()
        rule.waitUntil(10_000) { shown("Reprocess") }
        // Dropping shop_sms_routes after the page has shown the message makes the next reprocess
        // fail inside the inbox, and the page reports it as an error.
        MpesaInbox(app).use { it.writableDatabase.execSQL("DROP TABLE shop_sms_routes") }
        rule.onNodeWithText("Reprocess").performScrollTo().performClick()
        rule.waitUntil(10_000) { shown("Could not reprocess this message.") }
        // Review opens the confirmation for the same message; confirming fails again, the dialog
        // closes, and the error text stays.
        rule.onNodeWithText("Review").performScrollTo().performClick()
        rule.waitUntil(10_000) { shown("KSh 20.00 · 0712345678 · SIM 1") }
        rule.onNodeWithText("Confirm reprocess").performClick()
        rule.onNodeWithText("Confirm reprocess").assertDoesNotExist()
        rule.onNodeWithText("Could not reprocess this message.").assertExists()
    }

    @Test
    fun deleteRemovesAMessage() {
        val id = receiveSms(app, payment("QDE1LE2TE3"))
        openMessages()
        rule.onNodeWithText("Delete").performScrollTo().performClick()
        // The empty-state text confirms that no messages are left in the list.
        rule.waitUntil(10_000) { shown("No M-PESA messages recorded.") }
        // historyMessage returns null once the row is gone from storage.
        assertNull(MpesaInbox(app).use { it.historyMessage(id) })
    }

    @Test
    fun smsProcessingSwitchesOffAChannelAndBlocksANumber() {
        MpesaAutomation.setEnabled(app, true)
        AppTestSupport.saveOffer(app)
        AppTestSupport.launch(app)
        rule.onNodeWithText("Maybe later").performClick()
        rule.openPage("SMS Processing")
        // The first switch is "Personal M-PESA".
        val personalSwitch = rule.onAllNodes(isToggleable())[0]
        // The channel is off only while channelOff arrives and is switched on again before the
        // next payment, so only that message gets the channel reason.
        personalSwitch.performClick()
        val channelOff = receiveSms(app, payment("QCH1AN2NE3"))
        personalSwitch.performClick()
        rule.onNodeWithText("Add").performScrollTo().performClick()
        // The dialog's first field takes the name or number.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("0712345678")
        rule.onNodeWithText("Save").performClick()
        // This payment is rejected because 0712345678 was blocked just before it arrived.
        val blocked = receiveSms(app, payment("QBL1OC2KE3"))
        // automationReason gives the reason stored for each message that was not automated.
        MpesaInbox(app).use { inbox ->
            assertEquals("Payment channel is disabled", inbox.automationReason(channelOff))
            assertEquals("Customer is blocked", inbox.automationReason(blocked))
        }
        // Neither rejected payment reached the queue.
        assertTrue(queue.transactions().isEmpty())
    }

    @Test
    fun powerButtonSwitchesAutomationWithItsStatusNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppTestSupport.launch(app)
        rule.onNodeWithText("Maybe later").performClick()
        // A long press, not a tap, toggles automation; the content description carries the current
        // state.
        rule.onNodeWithContentDescription("M-PESA automation paused. Hold to start.").performTouchInput { longClick() }
        assertTrue(MpesaAutomation.enabled(app))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The status shows the first setup warning: SMS permission is not granted.
        assertEquals(
            "Allow SMS permission to receive M-PESA payments.",
            shadowOf(notifications.getNotification(2914)).contentText,
        )
        // Pausing takes a long press followed by the Pause confirmation, while starting needed
        // only the long press.
        rule.onNodeWithContentDescription("M-PESA automation on. Hold to pause.").performTouchInput { longClick() }
        rule.onNodeWithText("Pause").performClick()
        assertFalse(MpesaAutomation.enabled(app))
        // The status notification is removed once automation is paused.
        assertNull(notifications.getNotification(2914))
    }

    /**
     * Launches the app, dismisses the launch prompt and opens the Messages page from navigation.
     */
    private fun openMessages() {
        AppTestSupport.launch(app)
        rule.onNodeWithText("Maybe later").performClick()
        rule.openPage("Messages")
    }

    /**
     * Reads the semantics tree without asserting, so waitUntil can retry until the text appears.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Reads the flag set when the first SMS import finishes;
     * missedPaymentScanImportsAndMatchesTheChosenRange sets it by hand to skip that import.
     */
    private fun imported() =
        app.getSharedPreferences("bingwa_sms_import", Context.MODE_PRIVATE).getBoolean("initial_import_v2_complete", false)
}
