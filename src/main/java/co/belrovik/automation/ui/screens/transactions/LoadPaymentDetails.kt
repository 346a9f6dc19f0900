package co.belrovik.automation.ui.screens.transactions

import android.content.Context
import co.belrovik.automation.engine.messages.MpesaInbox
import co.belrovik.automation.engine.messages.MpesaMessage

/** Loads a stored payment's message, automation reason and payment reference; all null on failure. */
internal suspend fun loadPaymentDetails(
    context: Context,
    id: String,
): Triple<MpesaMessage?, String?, String?> = runCatching {
    // All three lookups share one inbox, closed by use; one failing lookup discards the other two
    // results.
    MpesaInbox(context).use {
        Triple(it.historyMessage(id), it.automationReason(id), it.paymentReference(id))
    }
}.getOrElse { Triple(null, null, null) }
