package co.belrovik.automation

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.AppTestSupport.clickWhenEnabled
import co.belrovik.automation.AppTestSupport.waitForText
import co.belrovik.automation.engine.portal.OnlinePortal
import co.belrovik.automation.engine.portal.SubscriptionAirtimeAccess
import java.math.BigDecimal
import java.security.Security
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CarrierStandIn
import stubs.KeyStoreStandIn

/** The Subscription page as BingwaApp shows it. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is the message the app gives when neither plan time nor tokens allow execution.
     */
    private val accessRequired = "Execution access is required. Activate a plan or add tokens in Subscription."

    @Before
    fun fresh() {
        AppTestSupport.resetQueue()
        KeyStoreStandIn.install()
    }

    private fun start() {
        AppTestSupport.launch(app)
        // The prompt does not always appear; fetchSemanticsNodes does not fail on zero matches, so
        // the check is safe to make before tapping.
        if (rule.onAllNodesWithText("Maybe later").fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText("Maybe later").performClick()
    }

    /**
     * performScrollTo fails on a node outside a scrollable container, so runCatching lets the
     * click go ahead anyway.
     */
    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Test-only pairing: a device token saved through the app's credential storage, and the
     * portal status the app caches for that token.
     */
    private fun cachePortalStatus(exempt: Boolean, expiresAt: Long) {
        // The cache key is derived from this token, so the same token must be used to write the
        // status and to read it.
        val token = "t".repeat(43)
        OnlinePortal.saveDeviceCredentials(app, JSONObject().put("token", token))
        // The status is written under subscriptionCacheKey(token), the key the app reads for this
        // paired token.
        app.getSharedPreferences("bingwa_subscription_status", Context.MODE_PRIVATE).edit()
            .putString(OnlinePortal.subscriptionCacheKey(token), JSONObject().put("exempt", exempt).put("expiresAt", expiresAt).toString())
            .commit()
    }

    @Test
    fun homeManageShowsTheTokenWallet() {
        AppTestSupport.giveTokens(app, 1_500)
        start()
        tap("Manage")
        // The wallet text shows 1,500 with a grouping separator.
        rule.waitForText("1,500 tokens remaining")
        rule.onNodeWithText("No active time").assertExists()
        rule.onNodeWithText("No expiry").assertExists()
    }

    @Test
    fun purchaseAnsweredUnpaidGrantsNoAccess() {
        AppTestSupport.phoneReady(app)
        start()
        tap("Manage")
        rule.waitForText("No active time")
        // The Daily plan is paid as KES 20 in airtime from the selected SIM.
        tap("Daily")
        tap("Purchase")
        rule.onNodeWithText("Pay KES 20 with airtime").assertExists()
        tap("SIM 1")
        tap("PROCEED")
        rule.waitForText("Payment unsuccessful")
        // In the outcome dialog and under the plans.
        rule.onAllNodesWithText("The carrier declined the airtime transfer.").assertCountEquals(2)
        val wallet = SubscriptionAirtimeAccess.localState.value
        // The wallet has no expiry and no tokens, so nothing was granted.
        assertEquals(listOf(0L, 0L), listOf(wallet.expiresAt, wallet.tokens))
        assertFalse(wallet.success || wallet.reviewRequired)
        assertEquals(accessRequired, SubscriptionAirtimeAccess.executionIssue(app, "after-purchase"))
        // The SIM 1 balance is still 200.00, so no airtime was taken.
        assertEquals(BigDecimal("200.00"), CarrierStandIn.balance(1))
        tap("Dismiss")
        // After the dialog is dismissed, Purchase is enabled again for another attempt.
        rule.onNode(hasText("Purchase") and hasClickAction()).assertIsEnabled()
    }

    @Test
    fun portalRefusesTheRedeemedCode() {
        // The stand-in and the app's trust of it run on the JDK's TLS, which fails beside the
        // Conscrypt provider Robolectric installs for each test. (Not @ConscryptMode(OFF): a
        // sandbox first made without Conscrypt breaks the test classes that run after it.)
        Security.removeProvider("Conscrypt")
        AppTestSupport.portal()
        AppTestSupport.pairPhone(app)
        start()
        tap("Manage")
        // Enabled once the screen has found the link off the main thread.
        rule.clickWhenEnabled("Have a redeem code?")
        rule.onNode(hasSetTextAction()).performTextInput("GIFT-2026")
        tap("Redeem")
        rule.waitForText("This code can't be redeemed.")
        // The dialog stays open with the code kept; the portal's live status, cached by the app, grants nothing.
        rule.onNodeWithText("GIFT-2026").assertExists()
        val cache = app.getSharedPreferences("bingwa_subscription_status", Context.MODE_PRIVATE)
        // The key is built from the token that pairing stored.
        val key = OnlinePortal.subscriptionCacheKey(OnlinePortal.loadToken(app)!!)
        // This waits up to 15 seconds for the status refresh to write a non-exempt entry with zero
        // expiry.
        rule.waitUntil(15_000) { cache.getString(key, null) == """{"exempt":false,"expiresAt":0}""" }
        assertEquals(accessRequired, SubscriptionAirtimeAccess.executionIssue(app, "after-redeem"))
    }

    @Test
    fun redeemNeedsALinkedPhone() {
        // Step 8 of the setup guide opens the page.
        AppTestSupport.launch(app, guideDone = false)
        rule.onNodeWithText("Get started").performClick()
        // Get started opens step 1, and seven Next taps reach step 8.
        repeat(7) { rule.onNodeWithText("Next").performClick() }
        rule.onNodeWithText("Open Subscription").performClick()
        rule.waitForText("Pair this phone to redeem a code.")
        // The redeem button is disabled while no phone is linked.
        rule.onNode(hasText("Have a redeem code?") and hasClickAction()).performScrollTo().assertIsNotEnabled()
        tap("Connect account")
        // Connect account leads to the pairing form.
        rule.waitForText("Sign-in code")
    }

    @Test
    fun exemptAndExpiredPortalStatus() {
        // An exempt status means the page offers no unlimited plans.
        cachePortalStatus(exempt = true, expiresAt = 0L)
        start()
        tap("Manage")
        rule.waitForText("Admin exemption")
        rule.onNodeWithText("Unlimited plans").assertDoesNotExist()

        // A fixed past instant makes the cached status expired; the page formats it in EAT.
        val expired = ZonedDateTime.of(2026, 3, 1, 10, 0, 0, 0, ZoneId.of("Africa/Nairobi")).toInstant().toEpochMilli()
        cachePortalStatus(exempt = false, expiresAt = expired)
        // Leaving and reopening the page makes it read the cache again.
        tap("Back")
        tap("Manage")
        rule.waitForText("Expired 1 Mar 2026, 10:00 EAT")
        rule.onNodeWithText("No active time").assertExists()
        // Expired time grants no access.
        assertEquals(accessRequired, SubscriptionAirtimeAccess.executionIssue(app, "after-expiry"))
    }
}
