/*
 * Bridges AirtimeBalanceRefresh's callback into a suspend call that returns the callback's error
 * and turns a thrown exception into an error message. The isActive checks keep a cancelled or
 * already resumed continuation from being resumed again.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import co.belrovik.automation.engine.ussd.AirtimeBalanceRefresh
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun refreshAirtimeError(
    context: Context,
    slot: Int,
    subscription: Int,
): String? = suspendCancellableCoroutine { continuation ->
    try {
        AirtimeBalanceRefresh.refresh(
            context,
            slot,
            subscription,
        ) { error -> if (continuation.isActive) continuation.resume(error) }
    } catch (throwable: Exception) {
        if (continuation.isActive) continuation.resume(throwable.message ?: "Airtime refresh failed.")
    }
}
