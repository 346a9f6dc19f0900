package co.belrovik.automation.ui.screens.portal

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import co.belrovik.automation.engine.portal.AirtimeSubscriptionPlan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Plan summary followed by a radio list of the SIMs that can be charged.
@Composable
private fun planContent(
    plan: AirtimeSubscriptionPlan,
    sims: MutableState<List<PaymentSim>>,
    selectedSim: MutableState<PaymentSim?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A positive token count shows the token wording; zero or less falls back to the plan
        // title.
        Text(
            if (plan.tokens > 0) {
                "${tokenCount(plan.tokens)} USSD tokens. One token per transaction. No expiry."
            } else {
                "${plan.title} Bingwa subscription"
            },
        )
        // With no SIMs nothing can be selected, so a permission hint replaces the list.
        if (sims.value.isEmpty()) {
            Text("No active SIM found. Check that Bingwa has Phone permission.")
        } else {
            Text("Choose the Safaricom SIM to charge.")
            sims.value.forEach { sim ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = selectedSim.value == sim,
                            onClick = { selectedSim.value = sim },
                            role = Role.RadioButton,
                        )
                        .padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so only the row's selectable handles taps. The whole row is
                    // the touch target and a tap is never handled twice.
                    RadioButton(selected = selectedSim.value == sim, onClick = null)
                    Text(sim.label)
                }
            }
        }
    }
}

@Composable
private fun purchaseButton(
    purchasePlan: MutableState<AirtimeSubscriptionPlan?>,
    plan: AirtimeSubscriptionPlan,
    scope: CoroutineScope,
    app: Context,
    selectedSim: MutableState<PaymentSim?>,
    confirmPlan: MutableState<AirtimeSubscriptionPlan?>,
    confirmationStarted: MutableState<Boolean>,
) {
    // Enabled only once a SIM is picked. The elvis return still guards a click that lands after
    // the selection was cleared.
    Button(
        enabled = selectedSim.value != null,
        onClick = {
        val sim = selectedSim.value ?: return@Button
        confirmPlan.value = null
        purchasePlan.value = plan
        confirmationStarted.value = true
        scope.launch {
            // Runs in the caller's scope. The prompt is closed and the confirmation flag is set
            // before this starts, so the UI switches state without waiting on the handoff.
            PlanPaymentHandoff.choosePlanAndPay(
                context = app,
                plan = plan.payment,
                paybillNumber = plan.paybillNumber,
                simSubscriptionId = sim.subscriptionId,
            )
        }
        },
    ) { Text("PROCEED") }
}

@Composable
private fun cancelButton(confirmPlan: MutableState<AirtimeSubscriptionPlan?>) {
    // Only closes the prompt; purchase and progress state stay as they were.
    TextButton(onClick = { confirmPlan.value = null }) { Text("CANCEL") }
}

private fun noOpAction() = Unit

@Composable
private fun progressText(progressMessage: String) {
    Text(progressMessage)
}

private fun dismissOutcome(
    showOutcome: MutableState<Boolean>,
    confirmationStarted: MutableState<Boolean>,
) {
    // Both flags are cleared so the outcome hides and a new confirmation can start.
    showOutcome.value = false
    confirmationStarted.value = false
}
