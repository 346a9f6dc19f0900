/*
 * Sends single-shot USSD requests on a chosen SIM subscription and reports outcomes as Ready,
 * Response or Error values. resolveSimSlot maps slot 0 or 1 to an active subscription id after
 * checking phone-state permission. sendSingleShot validates the CALL_PHONE permission and the
 * code, confirms the subscription is still active, then dials through a subscription-scoped
 * TelephonyManager. Network replies arrive asynchronously on the main looper, while validation
 * failures reach the callback synchronously.
 */
package co.belrovik.automation.engine.ussd

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

class AndroidUssdTransport(private val context: Context) {

    internal val applicationContext: Context
        get() = context.applicationContext

    sealed class Result {
        data class Ready(val subscriptionId: Int) : Result()
        data class Response(val text: String) : Result()
        data class Error(val reason: String) : Result()
    }

    fun resolveSimSlot(slot: Int): Result {
        // Only slots 0 and 1 are accepted, so slot 2 fails before any permission check.
        if (slot !in 0..1) return Result.Error("Invalid SIM slot")
        val permission = context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
        if (permission != PackageManager.PERMISSION_GRANTED) return Result.Error("READ_PHONE_STATE permission required")
        val manager = context.getSystemService(SubscriptionManager::class.java)
            ?: return Result.Error("Subscription manager unavailable")
        val subscription = try {
            // singleOrNull gives null both for an empty slot and when two subscriptions report the
            // same slot, so either case becomes an Error.
            manager.activeSubscriptionInfoList.orEmpty()
                .singleOrNull { it.simSlotIndex == slot }
        } catch (_: SecurityException) {
            return Result.Error("Phone-state permission denied")
        }
        return if (subscription == null) Result.Error("No unique active subscription in SIM slot $slot")
        else Result.Ready(subscription.subscriptionId)
    }

    fun sendSingleShot(
        ussdCode: String,
        subscriptionId: Int,
        callback: (Result) -> Unit
    ) {
        // The supplied beforeDial never cancels, so the internal overload returns null here and
        // the value is dropped.
        sendSingleShot(ussdCode, subscriptionId, { null }, callback)
    }

    /**
     * A non-null value from [beforeDial] cancels the request and is returned unchanged.
     */
    internal fun sendSingleShot(
        ussdCode: String,
        subscriptionId: Int,
        beforeDial: () -> String?,
        callback: (Result) -> Unit
    ): String? {
        val hasPermission = context.checkSelfPermission(android.Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            callback(Result.Error("CALL_PHONE permission required"))
            return null
        }
        // The code must be 2 to 100 characters from *, #, digits and +, and must end with #;
        // "*100#" passes and "*100" fails.
        if (!Regex("^[*#0-9+]{2,100}$").matches(ussdCode) || !ussdCode.endsWith("#")) {
            callback(Result.Error("Invalid single-shot USSD code"))
            return null
        }
        val manager = context.getSystemService(TelephonyManager::class.java)
            ?: return callback(Result.Error("Telephony unavailable")).let { null }
        // Rescanning both slots rejects a subscription that has stopped being active since it was
        // resolved.
        val verified = resolveSimSlotBySubscription(subscriptionId)
        if (verified is Result.Error) {
            callback(verified)
            return null
        }
        return try {
            val scoped = manager.createForSubscriptionId(subscriptionId)
            // A non-null value returns before dialing, and the callback is never invoked on this
            // path.
            beforeDial()?.let { return it }
            scoped.sendUssdRequest(
                ussdCode,
                object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(
                        telephonyManager: TelephonyManager,
                        request: String,
                        response: CharSequence
                    ) {
                        callback(Result.Response(response.toString()))
                    }

                    override fun onReceiveUssdResponseFailed(
                        telephonyManager: TelephonyManager,
                        request: String,
                        failureCode: Int
                    ) {
                        callback(Result.Error("USSD request failed: $failureCode; outcome not confirmed"))
                    }
                },
                Handler(Looper.getMainLooper())
            )
            null
        } catch (_: SecurityException) {
            callback(Result.Error("CALL_PHONE permission denied"))
            null
        } catch (e: Exception) {
            callback(Result.Error("USSD transport error: ${e.javaClass.simpleName}; outcome not confirmed"))
            null
        }
    }

    /**
     * Any Error from resolveSimSlot, including a missing permission, is reported here as the
     * inactive-subscription message.
     */
    private fun resolveSimSlotBySubscription(subscriptionId: Int): Result {
        for (slot in 0..1) {
            val result = resolveSimSlot(slot)
            if (result is Result.Ready && result.subscriptionId == subscriptionId) return result
        }
        return Result.Error("Subscription no longer active; reselect SIM")
    }
}
