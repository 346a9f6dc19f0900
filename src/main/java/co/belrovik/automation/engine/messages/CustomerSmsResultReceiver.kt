package co.belrovik.automation.engine.messages

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the sent result of each customer SMS part and reports it to [CustomerSms]. */
class CustomerSmsResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val key = intent.getStringExtra("key") ?: return
        CustomerSms.report(context.applicationContext, key, resultCode == Activity.RESULT_OK)
    }
}
