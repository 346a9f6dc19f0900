/*
 * Pushes a paid purchase through end to end and checks what follows it: the customer SMS on the
 * chosen SIM, the buyer saved as a contact under a picked account, and the points credited.
 * purchase() gives one token, sets SIM 1, turns on payment SMS automation and feeds a payment SMS,
 * and the queued run must end SUCCEEDED. The follow-ups run on worker threads owned by CustomerSms
 * and AutoSaveCustomerContacts, so tests call drain before asserting. Settings are made through
 * the real screens and read back through the stores and the SmsManager and ContentProvider
 * shadows.
 */
package co.belrovik.automation

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.telephony.SmsManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.AppTestSupport.openPage
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.AutoSaveCustomerContacts
import co.belrovik.automation.engine.messages.CustomerSms
import co.belrovik.automation.engine.messages.MpesaAutomation
import co.belrovik.automation.engine.rewards.PointsAwardStore
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Waits for the work [owner] (CustomerSms, AutoSaveCustomerContacts) has handed to its one worker thread. */
internal fun drain(owner: Any) {
    (owner.javaClass.getDeclaredField("executor").apply { isAccessible = true }.get(null) as ExecutorService).submit {}.get()
}

/** What follows a confirmed purchase: the customer's SMS, the saved contact and the points. */
@RunWith(RobolectricTestRunner::class)
class PurchaseFollowUpsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * This is a getter that returns the shadow of subscription 1's SmsManager, the SIM the tests
     * select for sending.
     */
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(1))

    @Before
    fun phone() {
        AppTestSupport.resetQueue()
        AppTestSupport.phoneReady(app)
        // SEND_SMS is granted for every test so the customer SMS path is able to send.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        AppTestSupport.saveOffer(app)
    }

    @After fun dropQueue() = AppTestSupport.resetQueue()

    /** Automation on, SIM 1 and one token: a payment SMS from JOHN DOE is bought for him. Returns the transaction id. */
    private fun purchase(): String {
        // One token gives the automated purchase its execution access.
        AppTestSupport.giveTokens(app, 1)
        app.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE).edit()
            .putInt("slot", 0).putInt("subscription_id", 1).commit()
        MpesaAutomation.setEnabled(app, true)
        // The queue id is auto-mpesa- followed by whatever receiveSms returns for the message.
        val id = "auto-mpesa-" + AppTestSupport.receiveSms(app, AppTestSupport.payment("QAB1CD2EF3"))
        val row = ExecutionQueueRegistry.get(app).transaction(id)!!
        // The row's result is the failure message, so a failed run shows why it failed.
        assertEquals(row.result, TransactionStatus.SUCCEEDED, row.status)
        return id
    }

    @Test
    fun succeededPurchaseTextsTheFilledTemplateOnTheChosenSim() {
        AppTestSupport.launch(app)
        rule.openPage("Customer SMS")
        // The first toggle on the Customer SMS page turns customer SMS on.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        rule.onNodeWithText("Sending SIM: Select SIM").performClick()
        // Choosing SIM 1 sends the message on subscription 1, which the sms shadow reads.
        rule.onNodeWithText("SIM 1").performClick()
        // This selects the template used when a purchase succeeds.
        rule.onNodeWithText("Success").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("Message")).performTextInput("Hi {first_name}, {package} paid by {mpesa_code} is on ")
        // Save, below the placeholder chips, brings them out from under the bottom bar.
        rule.onNodeWithText("Save").performScrollTo()
        // Tapping the chip appends {phone_number} to the end of the typed message.
        rule.onNodeWithText("{phone_number}").performClick()
        rule.onNodeWithText("Save").performClick()
        val id = purchase()
        // Sending happens on CustomerSms's worker, and drain waits for it to finish.
        drain(CustomerSms)
        val sent = sms.lastSentTextMessageParams
        assertEquals("0712345678", sent.destinationAddress)
        // The placeholders are filled with the payer's first name, the offer name, the payment
        // code and the recipient number.
        assertEquals("Hi JOHN, 1GB 24 hours paid by QAB1CD2EF3 is on 0712345678", sent.text)
        // This is the status after submission, before the sent PendingIntent has fired.
        assertEquals("Purchase confirmed: Submitted to Android", CustomerSms.status(app, id))
        // The sent intent fires with RESULT_OK; idling the main looper delivers it, which moves
        // the status to Sent.
        sent.sentIntent.send(app, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Purchase confirmed: Sent", CustomerSms.status(app, id))
    }

    @Test
    fun customerSmsOffSendsNothing() {
        // The slot and template are set but the enabled flag is false, so only that flag stops the
        // send.
        CustomerSms.settings(app).edit().putBoolean("enabled", false).putInt("slot", 0).putInt("subscription", 1)
            .putString("customer_v2_Success", "Hi {name}, {offer} is yours.").commit()
        val id = purchase()
        drain(CustomerSms)
        assertNull(sms.lastSentTextMessageParams)
        // Besides no SMS being sent, no status is recorded for the transaction.
        assertNull(CustomerSms.status(app, id))
    }

    @Test
    fun confirmedPurchaseSavesTheBuyerUnderTheChosenAccount() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // An account of the type the chooser offers must exist before the screen can pick it.
        shadowOf(AccountManager.get(app)).addAccount(Account("agent@gmail.com", AutoSaveCustomerContacts.ACCOUNT_TYPE))
        // The contacts authority is routed to PhoneContacts, which records every insert.
        val contacts = Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        val scenario = AppTestSupport.launch(app)
        rule.openPage("Customer SMS")
        // The last toggle on the page is the contact auto-save switch.
        rule.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        rule.onNodeWithText("Choose Google account").performScrollTo().performClick()
        scenario.onActivity {
            val chooser = shadowOf(it).nextStartedActivityForResult.intent
            // This answers the chooser the screen started with the account added above, as the
            // system picker would.
            shadowOf(it).receiveResult(chooser, Activity.RESULT_OK, Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "agent@gmail.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, AutoSaveCustomerContacts.ACCOUNT_TYPE))
        }
        rule.onNodeWithText("Save customer contact settings").performScrollTo().performClick()
        rule.onNodeWithText("Customer contact settings saved").assertExists()
        purchase()
        // The contact save for the purchase runs on AutoSaveCustomerContacts's worker, and drain
        // waits for it.
        drain(AutoSaveCustomerContacts)
        assertEquals("Customer contact saved", AutoSaveCustomerContacts.lastResult(app))
        // Three inserts are expected in order: the raw contact, its name row and its phone row.
        // Destructuring throws if fewer were made.
        val (raw, name, number) = contacts.inserted
        assertEquals("agent@gmail.com", raw.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME))
        // The display name is a fixed prefix followed by the payer's name.
        assertEquals("Bingwa JOHN DOE", name.getAsString(StructuredName.DISPLAY_NAME))
        // The number is stored in international form, although the purchase used the local number.
        assertEquals("+254712345678", number.getAsString(Phone.NUMBER))
    }

    @Test
    fun confirmedPurchaseCreditsPoints() {
        // The rules give 5 points per purchase and name no reward offer.
        PointsAwardStore(app).saveRules(PointsAwardStore.Rules(true, 5, 0, 0, 0, 0, "", 0, 0, "Week"))
        purchase()
        // There is one member, under the local number, with the payer's name and 5 points.
        assertEquals(listOf(PointsAwardStore.Member("0712345678", "JOHN DOE", 5)), PointsAwardStore(app).members())
    }

    /** The phone's contacts: nobody yet, and every inserted row kept in order. */
    class PhoneContacts : ContentProvider() {
        /**
         * Each entry is a copy of an inserted ContentValues, kept in insert order.
         */
        val inserted = mutableListOf<ContentValues>()
        override fun onCreate() = true
        /**
         * Every query returns an empty cursor, so the app never finds an existing contact.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection)
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            inserted += ContentValues(values)
            // The returned id is the running insert count, so each row gets a distinct URI.
            return ContentUris.withAppendedId(uri, inserted.size.toLong())
        }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
