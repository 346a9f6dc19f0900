package co.belrovik.automation

import android.content.Context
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

/** Test helpers: a fresh queue per test, an offer, and MainActivity started as a user would see it. */
object AppTestSupport {
    val offer = OfferDefinition(
        id = "daily-1gb", name = "1GB 24 hours", category = OfferCategory.DATA, priceKes = 20,
        validityLabel = "24 hours", initialUssdTemplate = "*180*5*2*{PHONE}#",
    )

    /** The registry keeps its queue in a static field, which outlives one test's app data. */
    fun resetQueue() {
        listOf("instance", "dispatcher").forEach { name ->
            ExecutionQueueRegistry::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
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
