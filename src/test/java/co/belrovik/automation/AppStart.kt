package co.belrovik.automation

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.AppTestSupport.openPage
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in Robolectric as a user would: walks through the setup guide, opens the page
 * named by -Dpage (default Home) from the drawer, prints the texts on screen and saves a picture
 * of it to target/<page>.png. Not part of the test run: `mvn test -Dtest=AppStart -Dpage=Home`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val page = System.getProperty("page") ?: "Home"
        // The phone: the stand-in carrier's two SIMs, and Phone and SIM allowed as the guide asks.
        AppTestSupport.phoneReady(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java)
        listOf("Get started", *Array(7) { "Next" }, "Finish", "Close", "Maybe later").forEach {
            if (rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText(it).performClick()
        }
        rule.openPage(page)
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun texts(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
            println(texts(root).joinToString("\n"))
        }
        val picture = File("target/${page.replace(' ', '_')}.png")
        picture.outputStream().use {
            rule.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Saved ${picture.absolutePath}")
    }
}
