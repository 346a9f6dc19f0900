package co.belrovik.automation.ui.screens.transactions

import android.content.Context
import co.belrovik.automation.engine.execution.OfferScheduler
import co.belrovik.automation.engine.execution.PreparedExecutionQueue
import co.belrovik.automation.engine.execution.ScheduledOffer
import co.belrovik.automation.engine.execution.Transaction

/** Builds the transaction history list (newest first) and the active scheduled offers. */
internal suspend fun loadHistory(
    queue: PreparedExecutionQueue,
    context: Context,
): Pair<List<Transaction>, List<ScheduledOffer>> =
    queue.visibleTransactions().sortedByDescending { it.createdAt } to
        OfferScheduler.list(context).filter { it.active }
