package co.belrovik.automation

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import android.telephony.SmsManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.AppTestSupport.openPage
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.Transaction
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.CustomerSms
import co.belrovik.automation.engine.messages.RewardSmsCommands
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.rewards.PointsAwardStore
import java.math.BigDecimal
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CarrierStandIn

/** Points Award: the screen's rules, and the BALANCE, OFFERS and REDEEM commands customers text in. */
@RunWith(RobolectricTestRunner::class)
class PointsAwardTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is a getter, so each read builds a new store over the app, and the asserts see what the
     * app persisted rather than state kept by one store object.
     */
    private val store get() = PointsAwardStore(app)
    /** The carrier answers "This offer is currently unavailable" to this one. */
    private val minutes = AppTestSupport.offer.copy(id = "minutes-250", name = "250 minutes", priceKes = 50, initialUssdTemplate = "*180*5*3*{PHONE}#")

    @Before
    fun phone() {
        AppTestSupport.resetQueue()
        AppTestSupport.phoneReady(app)
        AppTestSupport.saveOffer(app)
        // This is saved after the default offer, so the catalog holds both; the rules refer to
        // this offer by id.
        OfferCatalogStore(app).save(minutes)
    }

    @After fun dropQueue() = AppTestSupport.resetQueue()

    @Test
    fun screenSavesTheRulesTheStoreReadsBack() {
        AppTestSupport.launch(app)
        rule.openPage("Points Award")
        // The first toggle on the page is the enable switch, matching true in the first field of
        // the expected Rules.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        rule.onNode(hasSetTextAction() and hasText("Points per purchase")).performTextReplacement("3")
        rule.onNode(hasSetTextAction() and hasText("Reward cost")).performScrollTo().performTextReplacement("30")
        rule.onNodeWithText("250 minutes").performScrollTo().performClick()
        rule.onNodeWithText("Month").performScrollTo().performClick()
        rule.onNodeWithText("Save rules").performScrollTo().performClick()
        rule.onNodeWithText("Rules saved.").assertExists()
        // The expected Rules carries the screen's values: enabled, 3 points per purchase, the
        // minutes offer, a cost of 30 and the Month period. The zeros are what the store reads
        // back for fields the test left untouched.
        assertEquals(PointsAwardStore.Rules(true, 3, 0, 0, 0, 0, minutes.id, 30, 0, "Month"), store.rules())
    }

    /** 10 points a purchase, a reward of 250 minutes for 10, SMS commands on, and the customer SMS on SIM 1. */
    private fun rewards() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // A reward cost of 10 equals the 10 points one credited purchase earns, so the reward is
        // just affordable.
        store.saveRules(PointsAwardStore.Rules(true, 10, 0, 0, 0, 0, minutes.id, 10, 0, "Week"))
        store.saveSmsCommands(true)
        // Customer replies go out on slot 0 and subscription 1, the subscription whose SmsManager
        // shadow text() inspects.
        CustomerSms.settings(app).edit().putInt("slot", 0).putInt("subscription", 1).commit()
        // One credited transaction of the default offer gives the customer 10 points under these
        // rules.
        store.credit(Transaction(UUID.randomUUID().toString(), AppTestSupport.offer.id, "0712345678", 0))
    }

    /**
     * The customer texts [command], handed on as MpesaSmsReceiver does for a sender other than MPESA
     * (AppTestSupport.receiveSms only sends from MPESA); returns the SMS the app answers with.
     */
    private fun text(command: String): String {
        // This uses subscription id 1, as in the CustomerSms settings, so
        // lastSentTextMessageParams captures the reply.
        val sms = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1))
        // The shadow is cleared so a reply to an earlier command cannot be read as this one's.
        sms.clearLastSentTextMessageParams()
        // true means the body was recognised as a command. The sender is the international form of
        // the credited local number, so the member lookup has to match the two forms.
        assertTrue(RewardSmsCommands.handle(app, "+254712345678", command, System.currentTimeMillis()))
        // The looper is idled first so the main-thread work posted by handle runs, and drain then
        // waits for the reply job on CustomerSms's worker.
        shadowOf(Looper.getMainLooper()).idle()
        drain(CustomerSms)
        return sms.lastSentTextMessageParams.text
    }

    @Test
    fun balanceAndOffersAreAnsweredWithThePointsAndRewards() {
        rewards()
        // The reply gives the points, then each reward with its code, name and cost; 10 points
        // against a cost of 10 marks the reward eligible.
        val list = "Demo Rewards: 10 points. Text REDEEM followed by a reward code.\n524F4222 250 minutes: 10 pts (eligible)"
        assertEquals(list, text("BALANCE"))
        // OFFERS gets the same reply as BALANCE.
        assertEquals(list, text("OFFERS"))
    }

    @Test
    fun redeemQueuesTheRewardAndRefundsItWhenTheCarrierRejects() {
        rewards()
        // One token gives the queued reward the execution access it needs to run.
        AppTestSupport.giveTokens(app, 1)
        app.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE).edit()
            .putInt("slot", 0).putInt("subscription_id", 1).commit()
        // The reply says the reward was queued and reports 10 reserved points, the reward's cost.
        assertEquals("Your reward request for 250 minutes was queued. 10 points were reserved.", text("REDEEM 524F4222"))
        // The reward runs as an ordinary queue transaction whose id starts with reward-.
        val reward = ExecutionQueueRegistry.get(app).transactions().single { it.id.startsWith("reward-") }
        assertEquals(minutes.id, reward.offerId)
        assertEquals(TransactionStatus.FAILED, reward.status)
        assertTrue(reward.result!!, reward.result!!.startsWith("Carrier rejection: This offer is currently unavailable"))
        // The member has 10 points again, so the reserved points were refunded after the failure.
        assertEquals(10L, store.members().single().points)
        // The balance on subscription 1 is still 200.00, so the rejected request was not charged.
        assertEquals(BigDecimal("200.00"), CarrierStandIn.balance(1))
    }
}
