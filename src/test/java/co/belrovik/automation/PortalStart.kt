package co.belrovik.automation

import android.app.Application
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.AppTestSupport.clickWhenEnabled
import co.belrovik.automation.AppTestSupport.launchOn
import co.belrovik.automation.AppTestSupport.typeInto
import co.belrovik.automation.AppTestSupport.waitForText
import java.net.URL
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import stubs.PortalStandIn

/**
 * Starts the portal stand-in (stubs/PortalStandIn.kt) and the app pointed at it, then works the
 * Online Portal page as a user would: pairs with the sign-in code the stand-in prints, sends a
 * snapshot and saves a shop, printing each step's notice, then the page's texts and what the
 * stand-in holds. Not part of the test run: `mvn test -Dtest=PortalStart`.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the app's HttpsURLConnection runs on the JDK's TLS here
class PortalStart {
    @get:Rule val rule = createEmptyComposeRule()

    private fun step(button: String, notice: String) {
        rule.clickWhenEnabled(button)
        rule.waitForText(notice)
        println("$button: $notice")
    }

    @Test
    fun start() {
        AppTestSupport.portal()
        val code = PortalStandIn.issueCode()
        val app = ApplicationProvider.getApplicationContext<Application>()
        AppTestSupport.phoneReady(app)
        AppTestSupport.saveOffer(app)
        rule.launchOn(app, "Online Portal")
        rule.typeInto("Sign-in code", code)
        step("Pair", "Device paired and snapshot sent.")
        step("Send snapshot", "Snapshot sent.")
        rule.typeInto("Shop name", "Stand-in Data")
        rule.typeInto("Link name", "stand-in-data")
        rule.typeInto("Till number", "123456")
        step("Save shop", "Shop saved as a draft.")
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        println("--- The page:\n" + texts(rule.onAllNodes(isRoot())[0].fetchSemanticsNode()).joinToString("\n"))
        println("--- The portal stand-in holds:\n" + JSONObject(URL("${PortalStandIn.address}/stand-in/state").readText()).toString(2))
    }
}
