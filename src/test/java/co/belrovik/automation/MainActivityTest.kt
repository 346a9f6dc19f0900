package co.belrovik.automation

import android.Manifest
import android.app.Application
import android.content.Context
import android.telephony.SubscriptionManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.AppTestSupport.await
import co.belrovik.automation.AppTestSupport.launchOn
import co.belrovik.automation.AppTestSupport.openPage
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.TransactionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun freshQueue() = AppTestSupport.resetQueue()

    @Test
    fun guideAdvancesGoesBackResumesAndFinishes() {
        val scenario = AppTestSupport.launch(app, guideDone = false)
        rule.onNodeWithText("Get started").performClick()
        rule.onNodeWithText("Step 1 of 8").assertExists()
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Step 2 of 8").assertExists()
        rule.onNodeWithText("Back").performClick()
        rule.onNodeWithText("Step 1 of 8").assertExists()

        scenario.recreate()
        rule.onNodeWithText("Step 1 of 8").assertExists()
        repeat(5) { rule.onNodeWithText("Next").performClick() }
        // Step 6 leaves the guide for Profile; continuing from the page brings it back on step 7.
        rule.onNodeWithText("Open Profile").performClick()
        rule.onNodeWithText("SIM card configuration").assertExists()
        rule.onNodeWithText("Continue setup").performClick()
        rule.onNodeWithText("Step 7 of 8").assertExists()
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Finish").performClick()
        rule.onNodeWithText("Setup guide complete").assertExists()
        val prefs = app.getSharedPreferences("bingwa_permission_onboarding", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("guided_setup_complete", false))
    }

    @Test
    fun drawerOpensEachPage() {
        AppTestSupport.launch(app)
        rule.onNodeWithText("Maybe later").performClick()
        mapOf(
            "Profile" to "SIM card configuration",
            "Analytics" to "Analytics Center",
            "Settings" to "Allow SMS",
            "Support" to "Help Center",
            "Home" to "Recent Transactions",
        ).forEach { (page, text) ->
            rule.openPage(page)
            rule.onNodeWithText(text).assertExists()
        }
    }

    @Test
    fun setupWarningOpensItsPage() {
        AppTestSupport.launch(app)
        rule.onNodeWithText("Maybe later").performClick()
        rule.onNodeWithText("SIM card configuration").assertDoesNotExist()
        rule.onNodeWithText("Choose an execution SIM.").performClick()
        rule.onNodeWithText("SIM card configuration").assertExists()
    }

    @Test
    fun homeShowsTodaysCountsAndRecentPurchase() {
        AppTestSupport.saveOffer(app)
        ExecutionQueueRegistry.get(app).submit(AppTestSupport.offer, "0712345678", 0, customerName = "JANE")
        AppTestSupport.launch(app)
        rule.onNodeWithText("Maybe later").performClick()
        rule.onNode(hasText("Pending") and hasText("1")).assertExists()
        rule.onNode(hasText("Success") and hasText("0")).assertExists()
        rule.onNodeWithText("JANE", substring = true).assertExists()
    }

    /** The chosen SIM clears its setup warning on the page, and the agent's name outlives the app. */
    @Test
    fun profileSavesTheChosenSimAndTheName() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(1).setCarrierName("Safaricom").buildSubscriptionInfo(),
        )
        val scenario = AppTestSupport.launch(app)
        rule.onNodeWithText("Maybe later").performClick()
        rule.openPage("Profile")
        rule.onNodeWithText("Choose an execution SIM.").assertExists()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Jane Wanjiru")
        rule.onNodeWithText("Save profile", substring = true).performScrollTo().performClick()
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)).performScrollTo().performClick()
        rule.onNodeWithText("Selected execution SIM").assertExists()
        val sims = app.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE)
        assertEquals(1, sims.getInt("slot", -1))
        assertEquals(3, sims.getInt("subscription_id", -1))
        rule.mainClock.advanceTimeBy(1_000)
        rule.await { rule.onAllNodesWithText("Choose an execution SIM.").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Choose an execution SIM.").assertDoesNotExist()

        scenario.close()
        rule.launchOn(app, "Profile")
        rule.onNodeWithText("Jane Wanjiru").assertExists()
    }

    @Test
    fun analyticsTotalsAPeriod() {
        AppTestSupport.saveOffer(app)
        val queue = ExecutionQueueRegistry.get(app)
        queue.submit(AppTestSupport.offer, "0712345678", 0)
        queue.submit(AppTestSupport.offer, "0722000000", 0)
        val first = queue.claimNext()!!.first
        assertTrue(queue.complete(first.id, TransactionStatus.SUCCEEDED, "Carrier confirmed"))
        AppTestSupport.launch(app)
        rule.onNodeWithText("Maybe later").performClick()
        rule.openPage("Analytics")
        rule.onNodeWithText("All time").performClick()
        assertTrue(rule.onAllNodesWithText("50.0%").fetchSemanticsNodes().isNotEmpty())
    }
}
