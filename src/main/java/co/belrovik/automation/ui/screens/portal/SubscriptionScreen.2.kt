package co.belrovik.automation.ui.screens.portal

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import co.belrovik.automation.engine.portal.AirtimeSubscriptionPlan
import co.belrovik.automation.engine.portal.SubscriptionAirtimeAccess
import co.belrovik.automation.engine.ussd.AndroidUssdTransport
import org.json.JSONObject

// Small state read and write helpers, state creators, and the handlers that select a plan,
// load SIM details, open the redeem dialog and label a plan's payment amount.

fun readAccessState(state: State<SubscriptionAirtimeAccess.State>): SubscriptionAirtimeAccess.State {
    return state.value
}

fun readLinked(linked: MutableState<Boolean>): Boolean {
    return linked.value
}

fun writeLinked(linked: MutableState<Boolean>, value: Boolean) {
    linked.value = value
}

fun readStatus(status: MutableState<JSONObject?>): JSONObject? {
    return status.value
}

fun writeStatus(status: MutableState<JSONObject?>, value: JSONObject?) {
    status.value = value
}

fun readCoupon(coupon: MutableState<String>): String {
    return coupon.value
}

fun writeCoupon(coupon: MutableState<String>, value: String) {
    coupon.value = value
}

fun newRedeemOpenState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

fun readRedeemOpen(redeemOpen: MutableState<Boolean>): Boolean {
    return redeemOpen.value
}

fun writeRedeemOpen(redeemOpen: MutableState<Boolean>, value: Boolean) {
    redeemOpen.value = value
}

fun readRedeemNotice(redeemNotice: MutableState<String>): String {
    return redeemNotice.value
}

fun writeRedeemNotice(redeemNotice: MutableState<String>, value: String) {
    redeemNotice.value = value
}

fun readStatusNotice(statusNotice: MutableState<String>): String {
    return statusNotice.value
}

fun writeStatusNotice(statusNotice: MutableState<String>, value: String) {
    statusNotice.value = value
}

fun readRedeeming(redeeming: MutableState<Boolean>): Boolean {
    return redeeming.value
}

fun writeRedeeming(redeeming: MutableState<Boolean>, value: Boolean) {
    redeeming.value = value
}

fun newSelectedPlanState(): MutableState<AirtimeSubscriptionPlan?> {
    return mutableStateOf<AirtimeSubscriptionPlan?>(null)
}

fun readSelectedPlan(selected: MutableState<AirtimeSubscriptionPlan?>): AirtimeSubscriptionPlan? {
    return selected.value
}

fun writeSelectedPlan(selected: MutableState<AirtimeSubscriptionPlan?>, plan: AirtimeSubscriptionPlan?) {
    selected.value = plan
}

fun readConfirmPlan(confirmPlan: MutableState<AirtimeSubscriptionPlan?>): AirtimeSubscriptionPlan? {
    return confirmPlan.value
}

fun writeConfirmPlan(confirmPlan: MutableState<AirtimeSubscriptionPlan?>, plan: AirtimeSubscriptionPlan?) {
    confirmPlan.value = plan
}

fun readConfirmationStarted(confirmationStarted: MutableState<Boolean>): Boolean {
    return confirmationStarted.value
}

fun writeConfirmationStarted(confirmationStarted: MutableState<Boolean>, value: Boolean) {
    confirmationStarted.value = value
}

fun newShowOutcomeState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

fun readShowOutcome(showOutcome: MutableState<Boolean>): Boolean {
    return showOutcome.value
}

fun writeShowOutcome(showOutcome: MutableState<Boolean>, value: Boolean) {
    showOutcome.value = value
}

fun newPurchasePlanState(): MutableState<AirtimeSubscriptionPlan?> {
    return mutableStateOf<AirtimeSubscriptionPlan?>(null)
}

fun readPurchasePlan(purchasePlan: MutableState<AirtimeSubscriptionPlan?>): AirtimeSubscriptionPlan? {
    return purchasePlan.value
}

fun writePurchasePlan(purchasePlan: MutableState<AirtimeSubscriptionPlan?>, plan: AirtimeSubscriptionPlan?) {
    purchasePlan.value = plan
}

fun readSims(sims: MutableState<List<PaymentSim>>): List<PaymentSim> {
    return sims.value
}

fun writeSims(sims: MutableState<List<PaymentSim>>, list: List<PaymentSim>) {
    sims.value = list
}

fun readSelectedSim(selectedSim: MutableState<PaymentSim?>): PaymentSim? {
    return selectedSim.value
}

fun writeSelectedSim(selectedSim: MutableState<PaymentSim?>, sim: PaymentSim?) {
    selectedSim.value = sim
}

fun readNow(now: MutableState<Long>): Long {
    return now.value
}

fun writeNow(now: MutableState<Long>, value: Long) {
    now.value = value
}

fun selectPlan(plan: AirtimeSubscriptionPlan, selected: MutableState<AirtimeSubscriptionPlan?>) {
    writeSelectedPlan(selected, plan)
}

fun detectSimsAndPrepare(
    app: Context,
    sims: MutableState<List<PaymentSim>>,
    selectedSim: MutableState<PaymentSim?>,
    selected: MutableState<AirtimeSubscriptionPlan?>,
    confirmPlan: MutableState<AirtimeSubscriptionPlan?>
) {
    val transport = AndroidUssdTransport(app)
    // Slots are gathered here and published in one write, so readers of the state see the full
    // list at once, never a partial one.
    val sims2: MutableList<PaymentSim> = ArrayList<PaymentSim>()
    // Only slots that resolve to a ready subscription become payment SIMs
    for (slot in 0..1) {
        val result: AndroidUssdTransport.Result = transport.resolveSimSlot(slot)
        val ready = result as? AndroidUssdTransport.Result.Ready
        // Any result other than Ready drops the slot, so a slot with no usable subscription never
        // appears as a payment option.
        val sim: PaymentSim? = if (ready != null) PaymentSim(slot, ready.subscriptionId) else null
        sim?.let { sims2.add(it) }
    }
    writeSims(sims, sims2)
    val preferences: SharedPreferences = app.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE)
    // A remembered SIM counts only if both its slot and its subscription id match the stored
    // values; the -1 defaults match no ready SIM, so nothing is remembered before a choice has
    // been saved.
    val remembered: PaymentSim? = readSims(sims).firstOrNull { sim: PaymentSim -> sim.slot == preferences.getInt("slot", -1) && sim.subscriptionId == preferences.getInt("subscription_id", -1) }
    // Without a remembered match, a SIM is picked only when exactly one is ready; with two or
    // none, singleOrNull gives null and no SIM is preselected.
    writeSelectedSim(selectedSim, remembered ?: readSims(sims).singleOrNull())
    // The confirmation plan is set last, after the SIM list and choice are written, so it never
    // shows while the SIM list is still stale; a null selected plan leaves it null.
    writeConfirmPlan(confirmPlan, readSelectedPlan(selected))
}

fun openRedeemDialog(redeemOpen: MutableState<Boolean>, redeemNotice: MutableState<String>) {
    writeRedeemOpen(redeemOpen, true)
    // The notice is cleared on every open, so a message from an earlier redeem attempt does not
    // show in the new dialog.
    writeRedeemNotice(redeemNotice, "")
}

fun clearConfirmPlan(confirmPlan: MutableState<AirtimeSubscriptionPlan?>) {
    writeConfirmPlan(confirmPlan, null)
}

@Composable
fun PlanAmountLabel(plan: AirtimeSubscriptionPlan) {
    // The amount is joined into the text as it stands, with no rounding or currency formatting.
    Text(text = "Pay KES " + plan.amountKes + " with airtime")
}
