/*
 * Checks offer scheduling end to end under Robolectric: OfferScheduler stores schedule rows and
 * arms exact alarms through AlarmManager, and ScheduledOfferReceiver handles an alarm's intent by
 * queueing the offer or a deferred receipt. The shadow AlarmManager is read through alarms and
 * alarm, where alarm is the next scheduled alarm and throws if none is armed. Before each test the
 * queue is reset, the phone is made ready, the shared offer is saved and exact alarms are allowed;
 * a test that needs them off switches them off itself. The receiver finishes its work on a worker,
 * so deliver polls for a result instead of idling once.
 */
package co.belrovik.automation

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.AppTestSupport.openPage
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.OfferScheduler
import co.belrovik.automation.engine.execution.ScheduledOfferReceiver
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.MpesaAutomation
import java.time.ZonedDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class OfferSchedulerTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * The !! makes a test fail at once when no alarm is armed; alarms.peekNextScheduledAlarm() is
     * used where none is expected.
     */
    private val alarm get() = alarms.peekNextScheduledAlarm()!!
    private val offer = AppTestSupport.offer

    @Before
    fun phone() {
        AppTestSupport.resetQueue()
        AppTestSupport.phoneReady(app)
        AppTestSupport.saveOffer(app)
        // With exact alarm access granted, create arms an alarm;
        // exactAlarmAccessAndBootRestoreEveryAlarm shows it returns an error message otherwise.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** Sends [intent] to ScheduledOfferReceiver and waits until its worker has done [done]. */
    private fun deliver(intent: Intent, done: () -> Boolean) {
        app.sendBroadcast(intent)
        // Polls for up to 10 seconds, idling the main looper on each pass so work posted back to
        // it runs, with a 20 ms sleep between checks.
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // A last idle runs anything posted after the condition held or time ran out; deliver
        // itself never fails on timeout, so the caller's assertions do.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scheduleIsCreatedListedAndCancelledOnTheScreen() {
        AppTestSupport.launch(app)
        rule.onNodeWithText("Maybe later").performClick()
        rule.openPage("Auto Scheduler")
        rule.onNodeWithText("Schedule an offer").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("0712345678")
        rule.onNodeWithText("Daily").performClick()
        rule.onNodeWithText("Save").performClick()
        // The row text shows the recipient, SIM 1 for slot 0, and Daily.
        rule.onNodeWithText("0712345678 · SIM 1 · Daily").assertExists()
        val entry = OfferScheduler.list(app).single()
        assertTrue(entry.active && entry.daily)
        // The armed alarm fires at the row's due time.
        assertEquals(entry.due, alarm.triggerAtTime)

        rule.onNodeWithText("Cancel").performScrollTo().performClick()
        // Cancel keeps the row but marks it inactive and disarms its alarm.
        assertFalse(OfferScheduler.list(app).single().active)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun dueAlarmQueuesTheOfferAndRearmsADailyRow() {
        // One token is supplied before the purchase runs; the result is asserted below.
        AppTestSupport.giveTokens(app, 1)
        // create returns null on success and an error message otherwise; this row is due one
        // second from now and repeats daily.
        assertNull(OfferScheduler.create(app, offer.id, "0712345678", 0, System.currentTimeMillis() + 1_000, daily = true))
        val entry = OfferScheduler.list(app).single()
        // Sleeps past the due time so the alarm is already due when it is delivered.
        Thread.sleep(1_100)
        // The transaction id joins the row id and its due time, so each daily run of a row gets
        // its own id.
        val id = "scheduled-${entry.id}-${entry.due}"
        // The alarm's saved intent is broadcast directly instead of waiting for AlarmManager to
        // fire it.
        deliver(shadowOf(alarm.operation).savedIntent) { ExecutionQueueRegistry.get(app).transaction(id)?.status == TransactionStatus.SUCCEEDED }

        val row = ExecutionQueueRegistry.get(app).transaction(id)!!
        // row.result is the failure message shown when the status differs.
        assertEquals(row.result, TransactionStatus.SUCCEEDED, row.status)
        val next = OfferScheduler.list(app).single()
        // A daily row moves on by 86,400,000 ms, one day, so a row due at T becomes due at T +
        // 86,400,000 and a new alarm is armed for that time.
        assertEquals(entry.due + 86_400_000L, next.due)
        assertEquals("Sent to Transactions", next.note)
        assertEquals(next.due, alarm.triggerAtTime)
    }

    @Test
    fun deferredReceiptIsMatchedWhenTheOffersHoursOpen() {
        // Active Hours are set to the whole hour two hours from now, for example 11:00 to 11:59 at
        // 09:15, so a payment received now falls outside them.
        val later = ZonedDateTime.now(OfferScheduler.zone).plusHours(2)
        val options = app.getSharedPreferences("bingwa_offer_options_v1", Context.MODE_PRIVATE)
        // Offer options are keyed as <offer id>::<setting>::<field> in bingwa_offer_options_v1.
        options.edit().putBoolean("${offer.id}::Active Hours::enabled", true)
            .putString("${offer.id}::Active Hours::value", "%02d:00".format(later.hour))
            .putString("${offer.id}::Active Hours::secondary", "%02d:59".format(later.hour)).commit()
        MpesaAutomation.setEnabled(app, true)
        val id = AppTestSupport.receiveSms(app, AppTestSupport.payment("QAB1234567"))
        // With the hours closed, the receipt is kept as JSON under its message id in
        // bingwa_deferred_receipts and nothing is queued yet.
        val deferred = app.getSharedPreferences("bingwa_deferred_receipts", Context.MODE_PRIVATE)
        assertNotNull(deferred.getString(id, null))
        assertNull(ExecutionQueueRegistry.get(app).transaction("auto-mpesa-$id"))

        // The hours have opened and the receipt's alarm goes off.
        options.edit().putBoolean("${offer.id}::Active Hours::enabled", false).commit()
        // Setting due to one millisecond ago makes the stored receipt due now instead of in two
        // hours.
        deferred.edit().putString(id, JSONObject(deferred.getString(id, null)!!).put("due", System.currentTimeMillis() - 1).toString()).commit()
        deliver(Intent(app, ScheduledOfferReceiver::class.java).setData(Uri.parse("belrovik-schedule://sale/receipt-$id"))) {
            // The receiver removes the deferred entry once it has handled it.
            deferred.getString(id, null) == null
        }
        // The handled receipt is queued under the automation prefix auto-mpesa-<id> for the saved
        // offer.
        assertEquals(offer.id, ExecutionQueueRegistry.get(app).transaction("auto-mpesa-$id")!!.offerId)
        assertNull(deferred.getString(id, null))
    }

    @Test
    fun exactAlarmAccessAndBootRestoreEveryAlarm() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val due = System.currentTimeMillis() + 3_600_000L
        // Without exact alarm access, create refuses with this message.
        assertEquals("Allow exact alarms first.", OfferScheduler.create(app, offer.id, "0712345678", 0, due, daily = false))

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertNull(OfferScheduler.create(app, offer.id, "0712345678", 0, due, daily = false))
        // Android drops the alarms when exact alarm access goes, and again at a reboot.
        listOf(
            Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED),
            Intent(Intent.ACTION_BOOT_COMPLETED),
        ).forEach { intent ->
            app.getSystemService(AlarmManager::class.java)!!.cancel(alarm.operation!!)
            assertNull(alarms.peekNextScheduledAlarm())
            // The broadcast is aimed at this package, and the app re-arms the row at its original
            // due time.
            AppTestSupport.broadcast(app, intent.setPackage(app.packageName))
            // intent.action is the failure message, naming which of the two broadcasts did not
            // restore the alarm.
            assertEquals(intent.action, due, alarm.triggerAtTime)
        }
    }
}
