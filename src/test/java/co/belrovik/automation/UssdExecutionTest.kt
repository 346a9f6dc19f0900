/*
 * Runs dials end to end against CarrierStandIn, which the Robolectric shadows place behind
 * sendUssdRequest and placeCall. Single-shot codes come back in one response, while ADVANCED
 * offers open a menu session that the app's accessibility service walks through the dialer dialog.
 * Tests either tap through Quick Dial in the UI or submit payment rows straight to the queue with
 * automation on. They then check the row's status and result and the per-SIM airtime balance that
 * CarrierStandIn keeps. @Before resets the queue, readies the phone and saves all three offers, so
 * each test can find any of them in the catalog.
 */
package co.belrovik.automation

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.OfferExecutionPreparer
import co.belrovik.automation.engine.execution.PreparationResult
import co.belrovik.automation.engine.execution.Transaction
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.MpesaAutomation
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferDefinition
import co.belrovik.automation.engine.offers.OfferMode
import co.belrovik.automation.engine.ussd.AdvancedUssdDialBridge
import co.belrovik.automation.engine.ussd.UssdSignatureLearning
import java.math.BigDecimal
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CarrierStandIn

@RunWith(RobolectricTestRunner::class)
class UssdExecutionTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val single = AppTestSupport.offer
    /**
     * ADVANCED mode makes this a menu session: CarrierStandIn.dial looks its code up in the
     * carrier data's menus and shows the screens to the accessibility service.
     */
    private val menu = OfferDefinition(
        id = "sokoni-1gb", name = "1GB 1 hour", category = single.category, priceKes = 19,
        validityLabel = "1 hour", initialUssdTemplate = "*544*1*1*{PHONE}#", mode = OfferMode.ADVANCED,
    )
    /**
     * The tests expect the carrier to answer this offer's code as unavailable, which makes it the
     * case for rejection and fallback.
     */
    private val minutes = single.copy(id = "minutes-250", name = "250 minutes", priceKes = 50, initialUssdTemplate = "*180*5*3*{PHONE}#")

    @Before
    fun phone() {
        AppTestSupport.resetQueue()
        AppTestSupport.phoneReady(app)
        listOf(single, menu, minutes).forEach { OfferCatalogStore(app).save(it) }
    }

    /**
     * Reads every row in the registry's current queue; most tests expect exactly one.
     */
    private fun rows(): List<Transaction> = ExecutionQueueRegistry.get(app).transactions()

    private fun quickDial(offer: OfferDefinition) {
        AppTestSupport.launch(app)
        // The prompt is dismissed only if it is shown, so the helper works after any launch.
        if (rule.onAllNodesWithText("Maybe later").fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText("Maybe later").performClick()
        rule.onNodeWithContentDescription("Quick Dial").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("0712345678")
        // Offer choices are labelled "<name> - KES <price>", so the label must match the catalog
        // entry exactly.
        rule.onNodeWithText("${offer.name} - KES ${offer.priceKes}").performScrollTo().performClick()
        rule.onNodeWithText("Execute").performScrollTo().performClick()
        rule.onNodeWithText("Confirm").performClick()
        // CarrierStandIn posts its answers on the main looper, and waiting for idle lets them
        // reach the row before the test reads it.
        rule.waitForIdle()
    }

    @Test
    fun quickDialOfASingleShotOfferSucceeds() {
        AppTestSupport.giveTokens(app, 2)
        quickDial(single)
        val row = rows().single()
        // The row's result text is the failure message, so a failed dial shows what the carrier
        // said.
        assertEquals(row.result, TransactionStatus.SUCCEEDED, row.status)
        // The opening balance of 200.00 (see dialWithoutAccessStopsAtTheGate) drops by 20 to
        // 180.00 on subscription 1.
        assertEquals(BigDecimal("180.00"), CarrierStandIn.balance(1))
    }

    @Test
    fun quickDialOfAMenuOfferIsAnsweredThroughAccessibility() {
        AppTestSupport.giveTokens(app, 2)
        // Without a connected service, CarrierStandIn draws no dialog windows, and a menu session
        // gets no replies.
        CarrierStandIn.connectAccessibility(app)
        // The input field refuses the first reply; the service types it again on its next read.
        CarrierStandIn.refusedTexts = 1
        quickDial(menu)
        // Advances the main looper 500 ms so posted replies and the service's retry all run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val row = rows().single()
        assertEquals(row.result, TransactionStatus.SUCCEEDED, row.status)
        // The carrier's purchase message, naming the offer and the recipient, is kept as the row's
        // result.
        assertTrue(row.result!!.contains("successfully purchased 1GB 1 hour for 0712345678"))
    }

    @Test
    fun dialWithoutAccessStopsAtTheGate() {
        // No tokens are given, so access is missing.
        quickDial(single)
        rule.onNodeWithText("Request queued. Execution access is required. Activate a plan or add tokens in Subscription.").assertExists()
        assertEquals(TransactionStatus.QUEUED, rows().single().status)
        // Nothing was dialed, so the balance is still the opening 200.00.
        assertEquals(BigDecimal("200.00"), CarrierStandIn.balance(1))
    }

    /** Automation on, SIM 1 chosen and one token: a queued payment row is dialed without the operator. */
    private fun queuePayment(offer: OfferDefinition, id: String = "auto-mpesa-abc"): Transaction {
        // Exactly one token, enough for the single dial this helper triggers.
        AppTestSupport.giveTokens(app, 1)
        app.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE).edit()
            .putInt("slot", 0).putInt("subscription_id", 1).commit()
        MpesaAutomation.setEnabled(app, true)
        // An explicit id in the "auto-mpesa-" form, like the rows created from payment SMS.
        ExecutionQueueRegistry.get(app).submit(offer, "0712345678", 0, transactionId = id)
        // Running the main looper lets the automatic dispatch and the carrier's posted answer
        // finish before the row is read.
        shadowOf(Looper.getMainLooper()).idle()
        return ExecutionQueueRegistry.get(app).transaction(id)!!
    }

    @Test
    fun queuedPaymentIsDispatchedAutomatically() {
        val row = queuePayment(single)
        assertEquals(row.result, TransactionStatus.SUCCEEDED, row.status)
        assertEquals(BigDecimal("180.00"), CarrierStandIn.balance(1))
    }

    @Test
    fun carrierRejectionFailsAndRunsTheOffersFallback() {
        val failed = queuePayment(minutes)
        assertEquals(TransactionStatus.FAILED, failed.status)
        // The result is prefixed "Carrier rejection: " ahead of the carrier's own text.
        assertTrue(failed.result!!.startsWith("Carrier rejection: This offer is currently unavailable"))

        // Options are keyed "<offer id>::<option>::<field>": this enables the fallback for
        // OFFER_UNAVAILABLE and names the shared offer as its target.
        app.getSharedPreferences("bingwa_offer_options_v1", Context.MODE_PRIVATE).edit()
            .putBoolean("minutes-250::Fallback Offers::OFFER_UNAVAILABLE::enabled", true)
            .putString("minutes-250::Fallback Offers::value", single.id).commit()
        // A fresh id, so a new row is created rather than the failed one being looked up.
        val recovered = queuePayment(minutes, "auto-mpesa-def")
        assertEquals(TransactionStatus.SUCCEEDED, recovered.status)
        // The fallback runs on the same row, whose offer id changes to the fallback's.
        assertEquals(single.id, recovered.offerId)
        // The recovery note ends with an arrow and the fallback offer's name.
        assertTrue(recovered.recoveryNote!!.endsWith("→ ${single.name}"))
    }

    @Test
    fun learningRecordsTheMenuSteps() {
        CarrierStandIn.connectAccessibility(app)
        // Learning prepares the menu offer for the internal recipient; the cast fails the test if
        // preparation was not Ready.
        val snapshot = (OfferExecutionPreparer.prepare(menu, UssdSignatureLearning.INTERNAL_RECIPIENT, 0, learning = true)
            as PreparationResult.Ready).snapshot
        val started = AdvancedUssdDialBridge.startLearning(app, snapshot)
        assertTrue("$started", started is AdvancedUssdDialBridge.Result.Started)
        // The session's screens are posted to the main looper, so idling walks the whole menu.
        shadowOf(Looper.getMainLooper()).idle()
        val capture = UssdSignatureLearning.capture(menu.id)!!
        assertTrue(capture.message, capture.complete)
        // Two menu choices, then the recipient recorded as a placeholder rather than the number
        // typed.
        assertEquals(listOf("1", "1", "{RECIPIENT}"), capture.steps.map { it.reply })
        // The first step keeps the carrier's opening prompt text.
        assertEquals("1: Data deals", capture.steps.first().prompt)
    }

    @Test
    fun homeRefreshShowsTheCarriersBalance() {
        app.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE).edit()
            .putInt("slot", 0).putInt("subscription_id", 1).commit()
        // Sets subscription 1, the chosen SIM, to 87.50; *144# reports this value.
        CarrierStandIn.setBalance(1, "87.50")
        AppTestSupport.launch(app)
        rule.onNodeWithText("Maybe later").performClick()
        rule.onNodeWithContentDescription("Refresh airtime balance").performScrollTo().performClick()
        // The amount is looked for only after the show-amounts control is pressed.
        rule.onNodeWithContentDescription("Show airtime amounts").performScrollTo().performClick()
        rule.onNodeWithText("87.50", substring = true).assertExists()
    }
}
