package co.belrovik.automation.ui.screens.messages

import android.content.Context
import co.belrovik.automation.engine.messages.ClientContacts
import co.belrovik.automation.engine.messages.IncomingPayment
import co.belrovik.automation.engine.messages.MpesaMessage

/** Resolves the incoming payment described by a message body. */
suspend fun resolveIncomingPayment(app: Context, message: MpesaMessage): IncomingPayment? =
    ClientContacts.resolvePayment(app, message.body)
