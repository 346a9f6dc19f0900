package co.belrovik.automation

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsMessage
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
import co.belrovik.automation.engine.messages.MpesaInbox
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferCategory
import co.belrovik.automation.engine.offers.OfferDefinition
import co.belrovik.automation.engine.portal.OnlinePortal
import co.belrovik.automation.engine.portal.SubscriptionAirtimeAccess
import co.belrovik.automation.engine.portal.pair
import co.belrovik.automation.engine.portal.saveShopSettings
import co.belrovik.automation.engine.ussd.InteractiveUssdSession
import co.belrovik.automation.engine.ussd.UssdSignatureLearning
import java.io.File
import java.security.Security
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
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
        // The app's HttpsURLConnection runs on the JDK's TLS here, not on the Conscrypt provider
        // Robolectric installs for each test. (Not @ConscryptMode(OFF): a sandbox first made
        // without Conscrypt breaks the test classes that run after it.)
        Security.removeProvider("Conscrypt")
        System.setProperty("bingwa.portal", PortalStandIn.start())
        HttpsURLConnection.setDefaultSSLSocketFactory(PortalStandIn.trust().socketFactory)
        KeyStoreStandIn.install()
        PortalStandIn.reset()
    }

    /** Pairs the phone with the stand-in agent's account through the app's pairing, as with a printed code. */
    fun pairPhone(context: Context) = runBlocking { OnlinePortal.pair(context, PortalStandIn.issueCode()) }

    /** Publishes the paired phone's shop, with a till and the phone serving its orders, through the app's shop saving. */
    fun publishShop(context: Context) = runBlocking {
        saveShopSettings(context, OnlinePortal.ShopSettings("Wanjiru Data", "wanjiru-data", "123456", "", PortalStandIn.devices().single().id, 0, true))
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

    /**
     * Waits up to 30 s for [done], letting the screen take what its off-thread work hands back to
     * the main thread (waitUntil does not).
     */
    fun ComposeTestRule.await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < until) { Thread.sleep(100); waitForIdle() }
    }

    /** Opens [page] from the drawer, as a user would. */
    fun ComposeTestRule.openPage(page: String) {
        onNodeWithContentDescription("Menu").performClick()
        onNode(hasText(page) and hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role))
            .performScrollTo().performClick()
        waitForIdle()
    }

    /** A personal M-PESA payment SMS from JOHN DOE 0712345678. */
    fun payment(code: String, amount: String = "20.00") =
        "$code Confirmed. You have received Ksh$amount from JOHN DOE 0712345678 on 1/2/24 at 10:00 AM  " +
            "New M-PESA balance is Ksh1,000.00."

    /**
     * Delivers [body] from MPESA as the phone does, an SMS_RECEIVED broadcast of its PDUs, and
     * waits until MpesaSmsReceiver's worker has finished. Returns the inbox id of the message.
     */
    fun receiveSms(context: Context, body: String): String {
        val sentAt = System.currentTimeMillis() / 1000 * 1000
        // UCS-2 parts of at most 70 characters; the receiver joins the parts' bodies in order.
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", body.chunked(70).map { deliverPdu("MPESA", it, sentAt) }.toTypedArray<Any>())
            .putExtra("format", SmsMessage.FORMAT_3GPP)
        broadcast(context, intent)
        return MpesaInbox.messageId(body, sentAt)
    }

    /** Sends [intent] to the app's manifest receiver and waits until its worker has finished. */
    fun broadcast(context: Context, intent: Intent) {
        context.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        val receiver = shadowOf(context.applicationContext as Application).getReceiversForIntent(intent).single()
        Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.get(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A GSM SMS-DELIVER PDU: no SMSC, alphanumeric sender, UCS-2 text, time stamp in UTC. */
    private fun deliverPdu(sender: String, text: String, sentAt: Long): ByteArray {
        var septets = 0L
        sender.forEachIndexed { index, char -> septets = septets or (char.code.toLong() shl 7 * index) }
        val address = ByteArray((sender.length * 7 + 7) / 8) { (septets shr 8 * it).toByte() }
        val time = Instant.ofEpochMilli(sentAt).atZone(ZoneOffset.UTC)
        val stamp = listOf(time.year % 100, time.monthValue, time.dayOfMonth, time.hour, time.minute, time.second, 0)
            .map { (it % 10 shl 4 or it / 10).toByte() }
        val data = text.toByteArray(Charsets.UTF_16BE)
        return byteArrayOf(0, 4, ((sender.length * 7 + 3) / 4).toByte(), 0xD0.toByte()) + address +
            byteArrayOf(0, 8) + stamp + byteArrayOf(data.size.toByte()) + data
    }

    /** Puts [rows] (address, body, date) in the phone's SMS inbox, content://sms, for MpesaInbox.scan. */
    fun phoneInbox(vararg rows: Triple<String, String, Long>) {
        Robolectric.setupContentProvider(PhoneSmsInbox::class.java, "sms").rows += rows
    }

    /** Answers the date-range query MpesaInbox.scan makes, in date order. */
    class PhoneSmsInbox : ContentProvider() {
        val rows = mutableListOf<Triple<String, String, Long>>()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection).apply {
                rows.filter { it.third >= args!![0].toLong() && it.third < args[1].toLong() }.sortedBy { it.third }
                    .forEach { (address, body, date) -> addRow(listOf(address, body, date, date).take(projection!!.size)) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
