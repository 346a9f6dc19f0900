package co.belrovik.automation

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.MpesaInbox
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.portal.PortalExecutionService
import co.belrovik.automation.engine.portal.activateShopPayments
import co.belrovik.automation.engine.portal.downloadSignatures
import co.belrovik.automation.engine.portal.listSignatures
import java.math.BigDecimal
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.CarrierStandIn
import stubs.PortalStandIn

/** The portal's background work on a paired phone: its commands, shop receipts, and the signature library. */
@RunWith(RobolectricTestRunner::class)
class PortalExecutionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is a getter, so the queue is resolved through the registry at each use rather than
     * captured once when the test is built.
     */
    private val queue get() = ExecutionQueueRegistry.get(app)
    /**
     * This stays null until startService runs; tests that never start the service leave nothing to
     * destroy.
     */
    private var service: ServiceController<PortalExecutionService>? = null

    @Before
    fun pairedPhone() {
        AppTestSupport.resetQueue()
        AppTestSupport.phoneReady(app)
        AppTestSupport.saveOffer(app)
        AppTestSupport.portal()
        AppTestSupport.pairPhone(app)
    }

    /** Stops the loops, and leaves no queue of this test's app behind for the next test class. */
    @After
    fun stopService() {
        service?.destroy()
        AppTestSupport.resetQueue()
    }

    /** The service as pairing starts it: its loops poll the portal until it is destroyed. */
    private fun startService() {
        // startCommand(0, 1) passes flags 0 and start id 1, as a first start does.
        service = Robolectric.buildService(PortalExecutionService::class.java).create().startCommand(0, 1)
    }

    /** Runs the main looper, where dispatch and the carrier's answers land, until [done]. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // A 30-second wall-clock limit applies because the service's loops run on other threads,
        // which only real time lets advance.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            // check throws IllegalStateException naming the awaited step once the deadline passes.
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            // The 50 ms sleep lets background threads make progress between idles instead of
            // spinning.
            Thread.sleep(50)
        }
    }

    @Test
    fun aQuickDialCommandIsCarriedOutAndFinished() {
        AppTestSupport.giveTokens(app, 1)
        startService()
        // The command is queued after the service has started, so the service's polling picks it
        // up.
        val command = PortalStandIn.queueCommand(
            "manual",
            JSONObject().put("offer", AppTestSupport.offer.id).put("sim", 0).put("recipient", "0712345678").put("label", "1GB 24 hours"),
        )
        // A portal command's transaction is named portal- plus the command id, and the command
        // result reports that name.
        val id = "portal-${command.id}"
        waitFor("the purchase") { queue.transaction(id)?.status == TransactionStatus.SUCCEEDED && command.state == "finished" }
        assertEquals(true, command.accepted)
        assertEquals("Queued $id", command.result)
        assertEquals(BigDecimal("180.00"), CarrierStandIn.balance(1))
    }

    @Test
    fun aDeleteCommandIsCarriedOutAndFinished() {
        // The transaction is submitted before the service starts, so the delete command finds an
        // existing transaction.
        queue.submit(AppTestSupport.offer, "0712345678", 0, transactionId = "manual-old")
        startService()
        val command = PortalStandIn.queueCommand("delete", JSONObject().put("transaction", "manual-old"))
        waitFor("the finish") { command.state == "finished" }
        assertEquals(true, command.accepted)
        // The result counts removed transactions and requested ones that were already gone.
        assertEquals("1 removed; 0 already unavailable.", command.result)
        assertNull(queue.transaction("manual-old"))
        // The snapshot sent before the finish no longer lists it.
        assertEquals(0, PortalStandIn.devices().single().snapshot!!.getJSONArray("transactions").length())
    }

    @Test
    fun aBalanceCommandRefreshesTheAirtimeAndFinishes() {
        app.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE).edit()
            .putInt("slot", 0).putInt("subscription_id", 1).commit()
        CarrierStandIn.setBalance(1, "157.50")
        startService()
        val command = PortalStandIn.queueCommand("balance", JSONObject())
        waitFor("the finish") { command.state == "finished" }
        assertEquals(true, command.accepted)
        assertEquals("Airtime balance updated.", command.result)
        val balance = PortalStandIn.devices().single().snapshot!!.getJSONArray("balances").getJSONObject(0)
        // The snapshot stores the amount as a string, so it is parsed and compared as a double
        // with zero tolerance.
        assertEquals(157.5, balance.getString("amount").toDouble(), 0.0)
    }

    @Test
    fun aShopReceiptIsRoutedToItsOrder() {
        AppTestSupport.publishShop(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        // Shop payments are activated before the order exists and before the service starts;
        // runBlocking is needed because activateShopPayments suspends.
        runBlocking { activateShopPayments(app) }
        val order = PortalStandIn.order("wanjiru-data", AppTestSupport.offer.id, "0722000111")
        startService()
        // The service must reserve the order before a receipt can be matched to it.
        waitFor("the reservation") { order.reserved }

        // The paid time is now, in Nairobi time, formatted as the payment SMS writes it.
        val paid = DateTimeFormatter.ofPattern("d/M/yy 'at' h:mm a", Locale.ENGLISH).format(ZonedDateTime.now(ZoneId.of("Africa/Nairobi")))
        // The sender number is the order's phone, and the receipt code at the start is what the
        // order should record.
        val body = "TLK4ABC123 Confirmed. on $paid Ksh20.00 received from 0722000111 JANE WANJIKU. " +
            "New Account balance is Ksh1,020.00. Transaction cost, Ksh0.00."
        // The message is recorded as coming from MPESA; use closes the inbox after the write.
        MpesaInbox(app).use { it.record("MPESA", body, System.currentTimeMillis()) }
        // Settling has two stages: first the order gets the receipt code, then the inbox row gets
        // its routing reason.
        waitFor("the verification") { order.receipt == "TLK4ABC123" }
        waitFor("the settled route") {
            // The inbox row is found again through MpesaInbox.messageId of the same body.
            MpesaInbox(app).use { it.automationReason(MpesaInbox.messageId(body, 0)) } == "Payment reserved for its website order"
        }
    }

    @Test
    fun signaturesAreListedAndInstalled() {
        val listed = runBlocking { listSignatures(app) }
        assertEquals(listOf("sokoni-1gb-1h", "sokoni-1-5gb-3h", "daily-1gb-24h"), listed.map { it.id })
        // The function returns the number installed, which is 1 for the one id requested.
        assertEquals(1, runBlocking { downloadSignatures(app, "sokoni-1gb-1h") })
        // An installed signature becomes an offer whose id is online- plus the signature id.
        val installed = OfferCatalogStore(app).all().single { it.id == "online-sokoni-1gb-1h" }
        assertTrue(installed.active)
        // The signature has three steps, and the last one answers with the recipient placeholder.
        assertEquals(listOf("1", "1", "{RECIPIENT}"), installed.steps.map { it.responseTemplate })
    }
}
