/*
 * Sends payment SMS through AppTestSupport.receiveSms and checks two results for each message. The
 * first is the queue row keyed "auto-mpesa-" plus the message id. The second is the message record
 * in MpesaInbox. One test shows payments matched by amount to offers and queued for the payer; the
 * other shows that every refusal path leaves no row and stores a reason that starts with a known
 * phrase.
 */
package co.belrovik.automation.engine.messages

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.AppTestSupport
import co.belrovik.automation.AppTestSupport.payment
import co.belrovik.automation.AppTestSupport.receiveSms
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.offers.OfferCatalogStore
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** M-PESA payment SMS delivered to MpesaSmsReceiver, stored, matched to an offer and queued or refused. */
@RunWith(RobolectricTestRunner::class)
class MpesaPaymentsTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use reads the queue the registry holds after the resets below.
     */
    private val queue get() = ExecutionQueueRegistry.get(app)

    /**
     * Each test starts from an empty queue.
     */
    @Before fun freshQueue() = AppTestSupport.resetQueue()

    /** Test classes that follow may use the registry's queue without resetting it first. */
    @After fun dropQueue() = AppTestSupport.resetQueue()

    @Test
    fun personalAndTillPaymentsAreQueuedForThePayer() {
        MpesaAutomation.setEnabled(app, true)
        AppTestSupport.saveOffer(app)
        // A second offer at 50, so the 50.00 till receipt below matches this one and not the
        // shared offer.
        OfferCatalogStore(app).save(AppTestSupport.offer.copy(id = "daily-2gb", name = "2GB 24 hours", priceKes = 50))
        val personal = receiveSms(app, payment("QAB1CD2EF3"))
        // The till receipt masks the number; the name remembered from the first payment unmasks it.
        val till = receiveSms(
            app,
            "QGH4IJ5KL6 Confirmed. on 1/2/24 at 10:00 AM KSH 50.00 received from 07******78 JOHN DOE. " +
                "New Account balance is KSH 1,050.00. Transaction cost, KSH 0.00.",
        )
        // use closes the inbox after the checks.
        MpesaInbox(app).use { inbox ->
            listOf(personal to "daily-1gb", till to "daily-2gb").forEach { (id, offerId) ->
                val row = queue.transaction("auto-mpesa-$id")!!
                assertEquals(TransactionStatus.QUEUED, row.status)
                assertEquals(offerId, row.offerId)
                assertEquals("0712345678", row.recipient)
                assertEquals("JOHN DOE", row.customerName)
                // The inbox record of each message points to the queue row it created.
                assertEquals(row.id, inbox.historyMessage(id)!!.transactionId)
            }
        }
    }

    @Test
    fun eachRefusalIsWrittenAsTheMessageReason() {
        AppTestSupport.saveOffer(app)
        // Received while automation is still off, so this message is refused as paused.
        val paused = receiveSms(app, payment("QPA1US2ED3"))
        MpesaAutomation.setEnabled(app, true)
        val store = OfferCatalogStore(app)
        // Two closed offers share price 30 and one closed offer has price 40; the test expects
        // 30.00 to be refused as having no active offer and 40.00 to be scheduled.
        listOf("closed-a" to 30, "closed-b" to 30, "closed-c" to 40).forEach { (id, price) ->
            store.save(AppTestSupport.offer.copy(id = id, name = id, priceKes = price))
            closeActiveHours(id)
        }
        // Its template uses {CODE} instead of {PHONE}; the test expects the queue to reject it.
        store.save(AppTestSupport.offer.copy(id = "bad-code", name = "Bad code", priceKes = 60, initialUssdTemplate = "*180*{CODE}#"))
        val reasons = mapOf(
            paused to "Automatic processing is paused",
            receiveSms(app, payment("QNO1OF2FE3", "99.00")) to "No active offer matches this amount",
            receiveSms(app, payment("QSE1VE2RA3", "30.00")) to
                "No offer was active for this amount when the payment arrived",
            receiveSms(app, payment("QDE1FE2RR3", "40.00")) to "Scheduled: ",
            receiveSms(app, payment("QQU1EU2EE3", "60.00")) to "queue rejected: ",
            // A reversal that carries a payment sentence for an open offer's price is still refused.
            receiveSms(app, payment("QRE1VE2RS3") + " Reversal of transaction QAB1CD2EF3.") to
                "Payment or recipient could not be verified",
        )
        MpesaInbox(app).use { inbox ->
            reasons.forEach { (id, reason) ->
                assertTrue(inbox.automationReason(id)!!, inbox.automationReason(id)!!.startsWith(reason))
                // No refusal creates a queue row, the scheduled case included.
                assertNull(queue.transaction("auto-mpesa-$id"))
            }
        }
    }

    /** Active hours that open in two hours, so the offer is closed now. */
    private fun closeActiveHours(offerId: String) {
        // Times are formatted as HH:mm in the Africa/Nairobi zone: at 14:10 the window stored is
        // 16:10 to 17:10, and at 22:30 it is 00:30 to 01:30, which is also closed at the time the
        // test runs.
        val now = ZonedDateTime.now(ZoneId.of("Africa/Nairobi"))
        val clock = DateTimeFormatter.ofPattern("HH:mm")
        // Option keys follow "<offer id>::Active Hours::<field>", with value as the opening time
        // and secondary as the closing time.
        app.getSharedPreferences("bingwa_offer_options_v1", Context.MODE_PRIVATE).edit()
            .putBoolean("$offerId::Active Hours::enabled", true)
            .putString("$offerId::Active Hours::value", now.plusHours(2).format(clock))
            .putString("$offerId::Active Hours::secondary", now.plusHours(3).format(clock))
            .commit()
    }
}
