/*
 * Holds one process-wide PreparedExecutionQueue and one AutomaticExecutionDispatcher, built lazily
 * with double-checked locking. Building the queue wires its purchase, reward and SMS callbacks.
 * Building the dispatcher makes every queue change request a dispatch pass.
 */
package co.belrovik.automation.engine.execution

import android.content.Context
import co.belrovik.automation.engine.messages.AutoSaveCustomerContacts
import co.belrovik.automation.engine.messages.CustomerSms
import co.belrovik.automation.engine.offers.OfferExecutionSettings
import co.belrovik.automation.engine.rewards.PointsAwardStore

object ExecutionQueueRegistry {
    @Volatile private var instance: PreparedExecutionQueue? = null
    @Volatile private var dispatcher: AutomaticExecutionDispatcher? = null

    fun get(context: Context): PreparedExecutionQueue {
        LearnedSignatureStore.initialize(context)
        OfferExecutionSettings.initialize(context)
        return getOrCreate(context)
    }

    private fun getOrCreate(context: Context): PreparedExecutionQueue {
        // The lock-free read returns an existing queue; the synchronized block re-checks so two
        // threads can't build two queues.
        instance?.let { return it }
        return synchronized(this) {
            instance ?: PreparedExecutionQueue(journal = ExecutionJournal(context.applicationContext))
                .also { queue ->
                    val rewardStore = PointsAwardStore(context.applicationContext)
                    queue.onConfirmedPurchase = { transaction ->
                        AutoSaveCustomerContacts.onPurchase(context.applicationContext, transaction)
                        rewardStore.credit(transaction)
                    }
                    queue.onRewardSettled = rewardStore::finish
                    queue.onCustomerSms = { transaction, offerName, carrierMessage ->
                        CustomerSms.onTransaction(context.applicationContext, transaction, offerName, carrierMessage)
                    }
                    instance = queue
                }
        }
    }

    fun dispatcher(context: Context): AutomaticExecutionDispatcher =
        dispatcher ?: synchronized(this) {
            dispatcher ?: AutomaticExecutionDispatcher(get(context)).also { automaticDispatcher ->
                get(context).onQueueChanged = automaticDispatcher::requestDispatch
                dispatcher = automaticDispatcher
                // An initial request handles transactions already pending before any queue change
                // fires.
                automaticDispatcher.requestDispatch()
            }
        }
}
