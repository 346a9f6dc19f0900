package co.belrovik.automation.ui.screens.messages

import android.content.Context
import androidx.compose.runtime.MutableIntState
import co.belrovik.automation.engine.messages.MpesaInbox
import co.belrovik.automation.engine.messages.MpesaMessage

/** Reads one page of 30 MPESA messages, plus one more to tell whether a next page exists. */
suspend fun loadMessagesPage(app: Context, page: MutableIntState): List<MpesaMessage> =
    MpesaInbox(app).use { inbox -> inbox.list(MESSAGE_PAGE_SIZE + 1, page.intValue * MESSAGE_PAGE_SIZE) }
