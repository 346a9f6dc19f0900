/*
 * Drives the Offers page through the compose rule and checks each change where the rest of the app
 * reads it: OfferCatalogStore for offers, the bingwa_offer_options_v1 preferences and
 * OfferExecutionSettings for per-offer settings, ExecutionQueueRegistry for queued purchases, and
 * the shadow application for shared intents. Each test seeds what it needs and then opens the page
 * with openOffers. The tap, type and menu helpers find controls by text or content description and
 * scroll them into view when they sit in a scrolling column. Offer menus are picked by index, so
 * with several offers the row order decides which menu opens.
 */
package co.belrovik.automation

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.AppTestSupport.await
import co.belrovik.automation.AppTestSupport.openPage
import co.belrovik.automation.engine.execution.CarrierResultClassifier.Rejection
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.CustomerSms
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferExecutionSettings
import co.belrovik.automation.engine.offers.OfferMode
import co.belrovik.automation.engine.offers.UssdStep
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The Offers page as BingwaApp shows it, from the drawer. */
@RunWith(RobolectricTestRunner::class)
class OffersScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val offer = AppTestSupport.offer
    /**
     * A second offer with its own id, name, price and code, used as a fallback target.
     */
    private val minutes = offer.copy(id = "minutes-250", name = "250 minutes", priceKes = 50, initialUssdTemplate = "*180*5*3*{PHONE}#")
    private val store get() = OfferCatalogStore(app)
    private val options get() = app.getSharedPreferences("bingwa_offer_options_v1", Context.MODE_PRIVATE)
    /**
     * A fixed 10:00 in Africa/Nairobi, so the hour checks below don't depend on when the tests
     * run.
     */
    private val morning = ZonedDateTime.of(2026, 3, 2, 10, 0, 0, 0, ZoneId.of("Africa/Nairobi"))

    /**
     * Each test starts from the queue that resetQueue leaves.
     */
    @Before fun freshQueue() = AppTestSupport.resetQueue()

    private fun openOffers() {
        AppTestSupport.launch(app)
        // The launch prompt is dismissed only when it is present; fetchSemanticsNodes checks for
        // it without failing.
        if (rule.onAllNodesWithText("Maybe later").fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText("Maybe later").performClick()
        rule.openPage("Offers")
    }

    /** Scrolls the node into view where it lies in a scrolling column; dialog buttons lie in none. */
    private fun SemanticsNodeInteraction.inView() = apply { runCatching { performScrollTo() } }
    /**
     * Requires both the text and a click action, so a label that also appears as plain text isn't
     * picked.
     */
    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).inView().performClick()
    /**
     * performTextReplacement clears the field first, so editing a filled field sets exactly the
     * new value; for example Price 19 becomes 25.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).inView().performTextReplacement(text)

    /** Opens the menu of the [row]th offer and picks [item]. */
    private fun menu(item: String, row: Int = 0) {
        // row indexes all Offer menu buttons in tree order.
        rule.onAllNodesWithContentDescription("Offer menu")[row].inView().performClick()
        tap(item)
    }

    @Test
    fun addAndEditAnOfferWithSteps() {
        openOffers()
        tap("Add offer")
        type("Name", "1GB 1 hour"); type("Price (KES)", "19"); type("Validity", "1 hour"); type("USSD code", "*544#")
        tap("ADVANCED")
        tap("Add step"); type("Step 1 prompt", "Data deals"); type("Step 1 reply", "1")
        tap("Add step"); type("Step 2 prompt", "Enter phone number"); type("Step 2 reply", "{RECIPIENT}")
        tap("Save")
        // single() fails if saving produced anything but exactly one offer.
        val saved = store.all().single()
        // Choosing ADVANCED and adding steps stores the offer in ADVANCED mode with the steps in
        // the order they were entered.
        assertEquals(OfferMode.ADVANCED, saved.mode)
        assertEquals(listOf(UssdStep("Data deals", "1"), UssdStep("Enter phone number", "{RECIPIENT}")), saved.steps)

        menu("Edit Offer")
        type("Price (KES)", "25"); type("Step 1 reply", "2")
        tap("Save")
        // Editing keeps the same offer and changes only the price and the first reply; the second
        // step stays as it was.
        assertEquals(listOf(saved.copy(priceKes = 25, steps = listOf(UssdStep("Data deals", "2"), saved.steps[1]))), store.all())
        // The row summary shows price, validity and DATA.
        rule.onNodeWithText("KES 25 · 1 hour · DATA").assertExists()
    }

    @Test
    fun anIncompleteOfferIsRefusedWithItsReasonAndKeptAsAnInactiveDraft() {
        openOffers()
        tap("Add offer")
        type("Name", "1GB 1 hour"); type("Price (KES)", "19"); type("Validity", "1 hour")
        tap("Save")
        // Save is refused with a reason naming the missing USSD code, and nothing is stored.
        rule.onNodeWithText("USSD code is required", substring = true).assertExists()
        assertTrue(store.all().isEmpty())

        // Save draft keeps the incomplete offer with source CUSTOM_DRAFT, inactive.
        tap("Save draft")
        val draft = store.all().single()
        assertEquals("CUSTOM_DRAFT", draft.source)
        rule.onNodeWithText("SIMPLE · Inactive · disabled manually").assertExists()
        menu("Enable")
        // Enabling an incomplete draft is refused with a toast and leaves it inactive.
        assertEquals("Offer cannot be enabled until its sequence is complete", ShadowToast.getTextOfLatestToast())
        assertFalse(store.all().single().active)
    }

    @Test
    fun deleteAsksFirst() {
        AppTestSupport.saveOffer(app)
        openOffers()
        menu("Delete Offer")
        // Delete asks for confirmation, naming the offer, before anything is removed.
        rule.onNodeWithText("Delete ${offer.name}?", substring = true).assertExists()
        tap("Delete")
        assertTrue(store.all().isEmpty())
        rule.onNodeWithText(offer.name).assertDoesNotExist()
    }

    @Test
    fun disableAndEnable() {
        AppTestSupport.saveOffer(app)
        openOffers()
        menu("Disable")
        assertFalse(store.all().single().active)
        rule.onNodeWithText("SIMPLE · Inactive · disabled manually").assertExists()
        menu("Enable")
        assertTrue(store.all().single().active)
        rule.onNodeWithText("SIMPLE · Active").assertExists()
    }

    @Test
    fun prepareQueueBuysTheOfferForTheRecipient() {
        // The phone is made ready and one token is supplied before the purchase is queued.
        AppTestSupport.phoneReady(app)
        AppTestSupport.giveTokens(app, 1)
        AppTestSupport.saveOffer(app)
        openOffers()
        menu("Prepare Queue")
        type("Recipient", "0712345678")
        tap("Queue")
        // Queue opens a confirmation, and only Confirm adds the transaction.
        tap("Confirm")
        // Lets the queued purchase settle before the single row is read.
        rule.waitForIdle()
        val row = ExecutionQueueRegistry.get(app).transactions().single()
        assertEquals(row.result, TransactionStatus.SUCCEEDED, row.status)
        // The offer id, the recipient as typed, and SIM slot 0.
        assertEquals(listOf(offer.id, "0712345678", 0), listOf(row.offerId, row.recipient, row.simSlot))
        rule.onNodeWithText("SUCCESS: Carrier confirmed the request. Check Transactions for details.").assertExists()
    }

    @Test
    fun simRetriesActiveHoursAndAutoSwitchAreReadByTheEngine() {
        AppTestSupport.saveOffer(app)
        openOffers()
        menu("Offer Settings")
        // SIM 2 is stored as slot index 1, and 3 as the dial retry count.
        tap("SIM 2"); tap("3"); tap("Close")
        menu("Offer On/Off Schedule")
        // With the offer on from 08:00 to 17:00, it can start at 10:00 but not at 18:00.
        tap("Enabled"); type("On time (HH:mm)", "08:00"); type("Off time (HH:mm)", "17:00"); tap("Close")
        menu("USSD Auto Switch")
        // A daily switch from 09:00 to 12:00 to a SIMPLE code: at 10:00 route returns the offer
        // with that code, and at 13:00 it returns the offer unchanged.
        tap("Enabled"); type("Start (HH:mm)", "09:00"); type("End (HH:mm)", "12:00"); tap("Daily"); tap("SIMPLE")
        type("USSD code", "*180*5*3*{PHONE}#"); tap("Close")

        assertEquals(1, OfferExecutionSettings.preferredSim(offer.id))
        assertEquals(3, OfferExecutionSettings.dialRetryCount(offer.id))
        assertTrue(OfferExecutionSettings.canStart(offer.id, morning))
        assertFalse(OfferExecutionSettings.canStart(offer.id, morning.withHour(18)))
        assertEquals("*180*5*3*{PHONE}#", OfferExecutionSettings.route(offer, morning).initialUssdTemplate)
        assertEquals(offer, OfferExecutionSettings.route(offer, morning.withHour(13)))
    }

    @Test
    fun fallbackAndAlternativeOffersAreTheRecovery() {
        AppTestSupport.saveOffer(app)
        store.save(minutes)
        openOffers()
        menu("Fallback Offers")
        // The minutes offer is the fallback only for OTHER_FAILURE, so ALREADY_RECOMMENDED gets no
        // recovery.
        tap(minutes.name); tap("On other failure"); tap("Close")
        menu("Alternative Offers")
        // A custom alternative is built from this offer with a new name, code and mode, and it is
        // what recovery returns for OFFER_UNAVAILABLE.
        tap("Custom"); type("Custom name", "1GB 24 hours by menu"); type("Custom code", "*544*1*1*{PHONE}#"); tap("ADVANCED"); tap("Close")

        assertEquals(minutes.id, OfferExecutionSettings.recovery(offer.id, Rejection.OTHER_FAILURE)!!.offer.id)
        assertNull(OfferExecutionSettings.recovery(offer.id, Rejection.ALREADY_RECOMMENDED))
        val alternative = OfferExecutionSettings.recovery(offer.id, Rejection.OFFER_UNAVAILABLE)!!
        // The alternative equals a copy of the offer with only name, code and mode changed.
        assertEquals(offer.copy(name = "1GB 24 hours by menu", initialUssdTemplate = "*544*1*1*{PHONE}#", mode = OfferMode.ADVANCED), alternative.offer)
    }

    @Test
    fun customerMessagesAreKeptWhereCustomerSmsReadsThem() {
        AppTestSupport.saveOffer(app)
        openOffers()
        menu("Customer Messages")
        tap("Custom"); type("Success", "Hi {first_name}, {package} is yours."); tap("Save templates"); tap("Close")
        // Templates are stored under <offer id>::Customer Messages::, with smsMode and each
        // event's key, where CustomerSms reads them.
        val prefix = "${offer.id}::Customer Messages::"
        assertEquals("Custom", options.getString("${prefix}smsMode", null))
        assertEquals("Hi {first_name}, {package} is yours.", options.getString(prefix + CustomerSms.Event.SUCCESS.key, null))
    }

    @Test
    fun startersInstallAndBundledOffersImport() {
        openOffers()
        tap("Starter offers")
        // The starter list is shown for preview before anything is installed.
        rule.onNodeWithText("1.5GB 3 hours").assertExists()
        tap("Install starter offers")
        // Installing adds three active starter offers with source BUNDLED_SIGNATURE, in this
        // order.
        assertEquals(
            listOf("online-starter-1gb-24h", "online-starter-1gb-1h", "online-starter-1-5gb-3h"),
            store.all().filter { it.active && it.source == "BUNDLED_SIGNATURE" }.map { it.id },
        )
        tap("Import bundled offers")
        rule.onNodeWithText("Imported 3 bundled offers.").assertExists()
        // The bundled import adds three BUNDLED_LOCAL offers with the third inactive; six Offer
        // menu buttons means three starters plus three imports.
        assertEquals(listOf(true, true, false), store.all().filter { it.source == "BUNDLED_LOCAL" }.map { it.active })
        assertEquals(6, rule.onAllNodesWithContentDescription("Offer menu").fetchSemanticsNodes().size)
    }

    @Test
    fun libraryOfferIsInstalledFromThePortal() {
        // AppTestSupport sets up the portal and pairs the phone before the library is opened.
        AppTestSupport.portal()
        AppTestSupport.pairPhone(app)
        openOffers()
        tap("Online library")
        // Polls until the library rows have loaded.
        rule.await { rule.onAllNodesWithText("Sokoni 1GB 1 hour").fetchSemanticsNodes().isNotEmpty() }
        // The library list scrolls inside the page, so the row's button is pressed through its click action.
        rule.onAllNodes(hasText("Install") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // Installation completes after the click, so the store is polled.
        rule.await { store.all().any { it.id == "online-sokoni-1gb-1h" } }
        val installed = store.all().single { it.id == "online-sokoni-1gb-1h" }
        assertTrue(installed.active)
        // The installed offer keeps three steps whose replies are 1, 1 and {RECIPIENT}.
        assertEquals(listOf("1", "1", "{RECIPIENT}"), installed.steps.map { it.responseTemplate })
    }

    @Test
    fun exportSharesTheCatalogue() {
        AppTestSupport.saveOffer(app)
        openOffers()
        tap("Export")
        // Export starts a chooser, and the send intent is carried inside it as EXTRA_INTENT.
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The shared text is exactly the store's exportJson.
        assertEquals(store.exportJson(), send.getStringExtra(Intent.EXTRA_TEXT))
        // The export contains the saved offer's id as a JSON field.
        assertTrue(store.exportJson().contains("\"id\": \"${offer.id}\""))
    }
}
