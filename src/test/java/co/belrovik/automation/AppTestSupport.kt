package co.belrovik.automation

import android.Manifest
import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferCategory
import co.belrovik.automation.engine.offers.OfferDefinition
import co.belrovik.automation.engine.portal.OnlinePortal
import co.belrovik.automation.engine.portal.SubscriptionAirtimeAccess
import co.belrovik.automation.engine.portal.pair
import co.belrovik.automation.engine.portal.saveShopBlock
import co.belrovik.automation.engine.ussd.InteractiveUssdSession
import co.belrovik.automation.engine.ussd.UssdSignatureLearning
import java.io.File
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.CarrierStandIn
import stubs.KeyStoreStandIn
import stubs.PortalStandIn

/** Test helpers: a fresh queue per test, an offer, and MainActivity started as a user would see it. */
object AppTestSupport {
    val offer = OfferDefinition(
        id = "daily-1gb", name = "1GB 24 hours", category = OfferCategory.DATA, priceKes = 20,
        validityLabel = "24 hours", initialUssdTemplate = "*180*5*2*{PHONE}#",
    )

    /**
     * The registry keeps its queue in a static field, which outlives one test's app data; so do the
     * connected accessibility service and the carrier stand-in.
     */
    fun resetQueue() {
        listOf("instance", "dispatcher").forEach { name ->
            ExecutionQueueRegistry::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        InteractiveUssdSession.serviceContext = null
        InteractiveUssdSession.activeId()?.let(InteractiveUssdSession::disarm)
        UssdSignatureLearning.activeOfferId()?.let(UssdSignatureLearning::stop)
        CarrierStandIn.reset()
    }

    /** The phone's owner allows Phone and SIM, and the stand-in carrier's SIMs are in. */
    fun phoneReady(context: Application) {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
        CarrierStandIn.insertSims(context)
    }

    /** Execution access for tests only: [tokens] put straight into the app's entitlement ledger. */
    fun giveTokens(context: Context, tokens: Long) {
        SubscriptionAirtimeAccess.executionIssue(context, "ledger-setup")
        SQLiteDatabase.openOrCreateDatabase(File(context.noBackupFilesDir, "subscription-airtime.db"), null).use {
            it.execSQL("INSERT OR REPLACE INTO entitlement (account, expires_at, review_required, tokens) VALUES ('device', 0, 0, ?)", arrayOf(tokens))
        }
    }

    /**
     * A fresh portal stand-in (stubs/PortalStandIn.kt), the app pointed at it and trusting its
     * certificate, and the phone's keystore in place.
     */
    fun portal() {
        System.setProperty("bingwa.portal", PortalStandIn.start())
        HttpsURLConnection.setDefaultSSLSocketFactory(PortalStandIn.trust().socketFactory)
        KeyStoreStandIn.install()
        PortalStandIn.reset()
    }

    /** Pairs the phone with the stand-in agent's account through the app's pairing, as with a printed code. */
    fun pairPhone(context: Context) = runBlocking { OnlinePortal.pair(context, PortalStandIn.issueCode()) }

    /** Publishes the paired phone's shop, with a till and the phone serving its orders, through the app's shop saving. */
    fun publishShop(context: Context) = runBlocking {
        saveShopBlock(context, OnlinePortal.ShopSettings("Wanjiru Data", "wanjiru-data", "123456", "", PortalStandIn.devices().single().id, 0, true))
    }

    fun saveOffer(context: Context) = check(OfferCatalogStore(context).save(offer))

    /** Starts the app with the setup guide finished, or fresh when [guideDone] is false. */
    fun launch(context: Context, guideDone: Boolean = true): ActivityScenario<MainActivity> {
        if (guideDone) {
            context.getSharedPreferences("bingwa_permission_onboarding", Context.MODE_PRIVATE).edit()
                .putBoolean("guided_setup_complete", true).commit()
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Starts the app on [page], past the question that a fresh start may ask first. */
    fun ComposeTestRule.launchOn(context: Context, page: String) {
        launch(context)
        if (onAllNodesWithText("Maybe later").fetchSemanticsNodes().isNotEmpty()) onNodeWithText("Maybe later").performClick()
        openPage(page)
    }

    fun ComposeTestRule.waitForText(text: String) =
        waitUntil(20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the button or row with [text] once it is enabled, as a user waits for a running action. */
    fun ComposeTestRule.clickWhenEnabled(text: String) {
        waitUntil(20_000) { onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText(text) and isEnabled()).performScrollTo().performClick()
    }

    fun ComposeTestRule.typeInto(label: String, text: String) =
        onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)

    /** Opens [page] from the drawer, as a user would. */
    fun ComposeTestRule.openPage(page: String) {
        onNodeWithContentDescription("Menu").performClick()
        onNode(hasText(page) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role))
            .performScrollTo().performClick()
        waitForIdle()
    }
}
