package co.belrovik.automation

import android.Manifest
import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferCategory
import co.belrovik.automation.engine.offers.OfferDefinition
import co.belrovik.automation.engine.portal.SubscriptionAirtimeAccess
import co.belrovik.automation.engine.ussd.InteractiveUssdSession
import co.belrovik.automation.engine.ussd.UssdSignatureLearning
import java.io.File
import org.robolectric.Shadows.shadowOf
import stubs.CarrierStandIn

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

    fun saveOffer(context: Context) = check(OfferCatalogStore(context).save(offer))

    /** Starts the app with the setup guide finished, or fresh when [guideDone] is false. */
    fun launch(context: Context, guideDone: Boolean = true): ActivityScenario<MainActivity> {
        if (guideDone) {
            context.getSharedPreferences("bingwa_permission_onboarding", Context.MODE_PRIVATE).edit()
                .putBoolean("guided_setup_complete", true).commit()
        }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Opens [page] from the drawer, as a user would. */
    fun ComposeTestRule.openPage(page: String) {
        onNodeWithContentDescription("Menu").performClick()
        onNode(hasText(page) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role))
            .performScrollTo().performClick()
        waitForIdle()
    }
}
