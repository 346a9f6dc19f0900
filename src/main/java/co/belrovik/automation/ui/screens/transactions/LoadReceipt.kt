package co.belrovik.automation.ui.screens.transactions

import android.content.Context
import co.belrovik.automation.engine.messages.MpesaInbox
import co.belrovik.automation.engine.messages.MpesaMessage

/** Loads a single receipt by id, or null on failure. */
internal suspend fun loadReceipt(context: Context, id: String): MpesaMessage? =
    runCatching { MpesaInbox(context).use { it.historyMessage(id) } }.getOrNull()
