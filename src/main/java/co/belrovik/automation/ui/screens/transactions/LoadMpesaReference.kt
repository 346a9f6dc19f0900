package co.belrovik.automation.ui.screens.transactions

import android.content.Context
import co.belrovik.automation.engine.messages.MpesaInbox

/** Loads the stored payment reference for a receipt, or null on failure. */
internal suspend fun loadMpesaReference(
    context: Context,
    receiptId: String,
): String? = runCatching { MpesaInbox(context).use { it.paymentReference(receiptId) } }.getOrNull()
