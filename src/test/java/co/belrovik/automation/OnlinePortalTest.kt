package co.belrovik.automation

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.AppTestSupport.clickWhenEnabled
import co.belrovik.automation.AppTestSupport.launchOn
import co.belrovik.automation.AppTestSupport.typeInto
import co.belrovik.automation.AppTestSupport.waitForText
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.messages.ShopSmsRouting
import co.belrovik.automation.engine.portal.hasLink
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import stubs.PortalStandIn

/** The Online Portal page against the portal stand-in, as a user works it. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the app's HttpsURLConnection runs on the JDK's TLS here
class OnlinePortalTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun portal() {
        AppTestSupport.resetQueue()
        AppTestSupport.portal()
    }

    /** Leaves no queue of this test's app behind for the next test class. */
    @After fun freshQueue() = AppTestSupport.resetQueue()

    @Test
    fun aWrongCodeIsRefusedAndThePrintedCodePairs() {
        rule.launchOn(app, "Online Portal")
        rule.typeInto("Sign-in code", "AAAA2222")
        rule.clickWhenEnabled("Pair")
        rule.waitForText("Code expired or portal is unavailable.")
        assertTrue(PortalStandIn.devices().isEmpty())

        rule.typeInto("Sign-in code", PortalStandIn.issueCode().lowercase())
        rule.clickWhenEnabled("Pair")
        rule.waitForText("Device paired and snapshot sent.")
        val device = PortalStandIn.devices().single()
        assertNotNull(device.snapshot)
        assertTrue(runBlocking { hasLink(app) })
        rule.waitForText("Send snapshot")
    }

    @Test
    fun createsAnAccountAndPairs() {
        rule.launchOn(app, "Online Portal")
        rule.clickWhenEnabled("Create an account instead")
        rule.typeInto("Name", "Wanjiru Agent")
        rule.typeInto("Email", "wanjiru@example.com")
        rule.typeInto("Phone", "0711222333")
        rule.typeInto("Password", "long-enough")
        rule.clickWhenEnabled("Create account and pair")
        rule.waitForText("Account created and phone paired.")
        assertEquals("wanjiru@example.com", PortalStandIn.devices().single().account.email)
        rule.onNodeWithText("robolectric (this phone) · 0 offers").assertExists()
    }

    @Test
    fun sendsASnapshotThePortalHolds() {
        AppTestSupport.pairPhone(app)
        AppTestSupport.saveOffer(app)
        rule.launchOn(app, "Online Portal")
        rule.waitForText("Save shop")
        ExecutionQueueRegistry.get(app).submit(AppTestSupport.offer, "0712345678", 0, transactionId = "manual-snapshot")
        rule.clickWhenEnabled("Send snapshot")
        rule.waitForText("Snapshot sent.")
        val snapshot = PortalStandIn.devices().single().snapshot!!
        assertEquals("manual-snapshot", snapshot.getJSONArray("transactions").getJSONObject(0).getString("id"))
        assertEquals(AppTestSupport.offer.id, snapshot.getJSONArray("offers").getJSONObject(0).getString("id"))
    }

    @Test
    fun stopSyncUnlinksThePhone() {
        AppTestSupport.pairPhone(app)
        rule.launchOn(app, "Online Portal")
        rule.clickWhenEnabled("Stop sync")
        rule.waitForText("Sync stopped on this phone. Previously uploaded data remains in the portal.")
        assertFalse(runBlocking { hasLink(app) })
        rule.onNode(hasSetTextAction() and hasText("Sign-in code")).assertExists()
    }

    @Test
    fun loadsSavesAndPublishesTheShop() {
        AppTestSupport.pairPhone(app)
        AppTestSupport.saveOffer(app)
        rule.launchOn(app, "Online Portal")
        // Loading synced this phone's offers first.
        rule.waitForText("robolectric (this phone) · 1 offers")
        rule.typeInto("Shop name", "Wanjiru Data")
        rule.typeInto("Link name", "Wanjiru-Data")
        rule.typeInto("Till number", "123456")
        rule.clickWhenEnabled("Save shop")
        rule.waitForText("Shop saved as a draft.")
        val account = PortalStandIn.devices().single().account
        assertEquals("wanjiru-data", account.shop!!.getString("slug"))
        assertFalse(account.shop!!.getBoolean("published"))

        rule.clickWhenEnabled("Published")
        rule.clickWhenEnabled("Save shop")
        rule.waitForText("Shop published.")
        assertTrue(account.shop!!.getBoolean("published"))
        assertEquals(PortalStandIn.devices().single().id, account.shop!!.getString("deviceId"))
        rule.onNodeWithText("${PortalStandIn.address}/shop/wanjiru-data").assertExists()
    }

    @Test
    fun turnsOnShopPaymentVerification() {
        AppTestSupport.pairPhone(app)
        AppTestSupport.publishShop(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        rule.launchOn(app, "Online Portal")
        rule.clickWhenEnabled("Verify website payments")
        rule.waitForText("Bingwa will verify receipts that match a saved website checkout.")
        assertNotNull(ShopSmsRouting.config(app))
    }
}
