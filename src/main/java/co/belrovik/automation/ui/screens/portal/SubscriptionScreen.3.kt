package co.belrovik.automation.ui.screens.portal

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun SubscriptionTitle(title: String) {
    Text(
        text = title
    )
}

@Composable
private fun TokenBalanceMessage(
    tokensPurchased: Boolean,
    localState: State<SubscriptionAirtimeAccess.State>
) {
    val localAirtimeState = localState.value

    val message = when {
        // On success the token balance is shown only after a token purchase; otherwise the
        // time-balance message is shown.
        localAirtimeState.success -> if (tokensPurchased) {
            "Your balance is now ${tokenCount(localAirtimeState.tokens)} tokens."
        } else {
            "Your updated time is in Subscription balance."
        }
        else -> localAirtimeState.notice
    }

    Text(
        text = message
    )
}

@Composable
private fun DismissOutcomeButton(
    showOutcomeState: androidx.compose.runtime.MutableState<Boolean>,
    confirmationStartedState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Resets both flags so the next confirmation starts from a clean state.
    TextButton(onClick = {
        setShowOutcome(showOutcomeState, false)
        setConfirmationStarted(confirmationStartedState, false)
    }) {
        Text("Dismiss")
    }
}

private fun closeRedeemIfIdle(
    redeemingState: androidx.compose.runtime.MutableState<Boolean>,
    couponState: androidx.compose.runtime.MutableState<String>,
    redeemOpenState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Closing is ignored while a redeem is running, so the coupon and panel stay as they are until
    // the request settles.
    if (!isRedeeming(redeemingState)) {
        setCoupon(couponState, "")
        setRedeemOpen(redeemOpenState, false)
    }
}

@Composable
private fun RedeemFields(
    couponState: androidx.compose.runtime.MutableState<String>,
    redeemingState: androidx.compose.runtime.MutableState<Boolean>,
    redeemNoticeState: androidx.compose.runtime.MutableState<String>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        var coupon by couponState
        OutlinedTextField(
            value = coupon,
            onValueChange = { coupon = it.take(128) },
            label = { Text("Coupon code") },
            singleLine = true,
            enabled = !isRedeeming(redeemingState),
            modifier = Modifier.fillMaxWidth()
        )

        val notice = redeemNoticeOf(redeemNoticeState)
        if (notice.isNotBlank()) {
            Text(text = notice, color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun RedeemButton(
    scope: CoroutineScope,
    app: Context,
    redeemOpenState: androidx.compose.runtime.MutableState<Boolean>,
    redeemingState: androidx.compose.runtime.MutableState<Boolean>,
    couponState: androidx.compose.runtime.MutableState<String>,
    redeemNoticeState: androidx.compose.runtime.MutableState<String>,
    statusState: androidx.compose.runtime.MutableState<String>,
    statusNoticeState: androidx.compose.runtime.MutableState<String>
) {
    Button(
        onClick = {
            setRedeeming(redeemingState, true)
            setRedeemNotice(redeemNoticeState, "")

            scope.launch {
                // The coupon is read when the request starts; the field stays disabled until
                // redeeming is cleared, so the value cannot change mid-request.
                usageAccessExploration.redeemCoupon(app, couponOf(couponState))
                    .onSuccess {
                        // The coupon is cleared and the panel closed only on success; on failure
                        // the code is kept so it can be retried, and the notice explains why.
                        setCoupon(couponState, "")
                        setRedeemOpen(redeemOpenState, false)
                    }
                    .onFailure { error ->
                        setRedeemNotice(redeemNoticeState, SubscriptionApi.safeNotice(error))
                    }
                // This runs after both success and failure, and comes before the status refresh,
                // so the redeeming flag is cleared however that refresh ends.
                setRedeeming(redeemingState, false)
                usageAccessExploration.refreshStatusNow(
                    context = app,
                    statusState = statusState,
                    noticeState = statusNoticeState
                )
            }
        },
        enabled = !isRedeeming(redeemingState) && couponOf(couponState).isNotBlank()
    ) {
        Text(if (isRedeeming(redeemingState)) "Redeeming…" else "Redeem")
    }
}

@Composable
private fun CancelRedeemButton(
    redeemOpenState: androidx.compose.runtime.MutableState<Boolean>,
    redeemingState: androidx.compose.runtime.MutableState<Boolean>,
    couponState: androidx.compose.runtime.MutableState<String>
) {
    TextButton(
        onClick = {
            setCoupon(couponState, "")
            setRedeemOpen(redeemOpenState, false)
        },
        enabled = !isRedeeming(redeemingState)
    ) {
        Text("Cancel")
    }
}
