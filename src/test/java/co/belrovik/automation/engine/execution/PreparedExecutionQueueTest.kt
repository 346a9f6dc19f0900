/*
 * Submits a purchase through the registry's queue, then reads it back through a separately built
 * PreparedExecutionQueue over the same ExecutionJournal. This shows that the row, its normalized
 * recipient, its customer name and its prepared USSD code survive into a new queue.
 */
package co.belrovik.automation.engine.execution

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferCategory
import co.belrovik.automation.engine.offers.OfferDefinition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreparedExecutionQueueTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun queuedPurchaseIsPersistedForANewQueue() {
        val offer = OfferDefinition(
            id = "daily-1gb", name = "1GB 24 hours", category = OfferCategory.DATA, priceKes = 20,
            validityLabel = "24 hours", initialUssdTemplate = "*180*5*2*{PHONE}#",
        )
        // The offer must be saved first; save returns true when it is stored.
        assertTrue(OfferCatalogStore(context).save(offer))

        val submission = ExecutionQueueRegistry.get(context)
            .submit(offer, "+254 712 345 678", 1, transactionId = "auto-mpesa-abc", customerName = "JANE")
        assertTrue(submission is PreparedExecutionQueue.Submission.Accepted)

        // A new queue on a new journal object, so the values it returns can only come from what
        // was written.
        val reloaded = PreparedExecutionQueue(journal = ExecutionJournal(context))
        val transaction = reloaded.transaction("auto-mpesa-abc")!!
        assertEquals(TransactionStatus.QUEUED, transaction.status)
        assertEquals("0712345678", transaction.recipient)
        assertEquals("JANE", transaction.customerName)
        // The {PHONE} placeholder in the template is filled with the normalized recipient.
        assertEquals("*180*5*2*0712345678#", reloaded.snapshot("auto-mpesa-abc")!!.initialCode)
        // The reloaded row is still the one pending() returns.
        assertEquals(transaction, reloaded.pending())
    }
}
