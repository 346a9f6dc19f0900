/*
 * Redeems the trimmed coupon code on the IO dispatcher and reports the outcome through Compose
 * state holders. The redeeming flag is cleared at the end in every case.
 */
package co.belrovik.automation.ui.screens.portal

import android.content.Context

import androidx.compose.runtime.MutableState

import co.belrovik.automation.engine.portal.subscriptionCodesBlock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun redeemSubscriptionCode(
    context: Context,
    coupon: MutableState<String>,
    subscriptionStatus: MutableState<JSONObject?>,
    subscriptionNotice: MutableState<String>,
    showCouponSheet: MutableState<Boolean>,
    couponNotice: MutableState<String>,
    redeeming: MutableState<Boolean>,
) {
    try {
        // If this call throws, none of the lines below run, so the typed code and the open sheet
        // stay for another try.
        subscriptionStatus.value = withContext(Dispatchers.IO) { subscriptionCodesBlock(coupon.value.trim(), context) }
        subscriptionNotice.value = ""
        coupon.value = ""
        showCouponSheet.value = false
        // A true "exempt" value in the returned JSON picks the exemption message. A missing key or
        // a null status picks the redeemed message.
        couponNotice.value =
            if (subscriptionStatus.value?.optBoolean("exempt") == true) {
                "Admin exemption activated."
            } else {
                "Subscription code redeemed."
            }
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so it still propagates and is not shown as a failed redeem.
        throw cancellation
    } catch (error: Exception) {
        couponNotice.value = error.message ?: "Could not redeem this code."
    } finally {
        redeeming.value = false
    }
}
