/*
 * Drives a subscription screen that shows the remaining time and token balance, lists plans, runs
 * an airtime purchase and redeems coupon codes. The composable holds every piece of UI state in
 * MutableState holders and passes those holders to small helper functions and composables, which
 * read and write them directly. A purchase follows a fixed order: Purchase calls
 * detectSimsAndPrepare, which fills the SIM list and sets confirmPlan to open the confirm dialog.
 * PROCEED clears confirmPlan, stores the plan in purchasePlanState, sets confirmationStarted and
 * launches purchaseAirtimePlan. A non-null localState.phase shows the progress dialog, and when
 * the phase returns to null with a notice, the outcome dialog opens until dismissing it clears
 * both flags.
 */
package co.belrovik.automation.ui.screens.portal

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import co.belrovik.automation.engine.portal.AirtimeSubscriptionPlan
import co.belrovik.automation.engine.portal.SubscriptionAirtimeAccess
import co.belrovik.automation.engine.portal.cachedSubscriptionCodes
import co.belrovik.automation.engine.portal.hasLink
import co.belrovik.automation.engine.portal.subscriptionCodesBlock
import co.belrovik.automation.engine.ussd.AndroidUssdTransport
import co.belrovik.automation.engine.ussd.SubscriptionAirtimeTransfer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Start and end colours of the balance card, laid left to right by Brush.horizontalGradient in
 * SubscriptionBalance.
 */
private val balanceGradient = listOf(Color(0xFF12392F), Color(0xFF10614B))
private val mint = Color(0xFFADF4CB)
/**
 * Zone and locale are fixed so the literal 'EAT' suffix always matches the Africa/Nairobi clock
 * and month names stay English whatever the device settings are.
 */
private val subscriptionExpiry = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm 'EAT'", Locale.ENGLISH)
    .withZone(ZoneId.of("Africa/Nairobi"))

/**
 * English locale keeps the comma grouping regardless of device locale, e.g. 1500000 becomes
 * "1,500,000".
 */
private fun tokenCount(tokens: Long): String = String.format(Locale.ENGLISH, "%,d", tokens)


/**
 * Screen state lives here and is passed down as holders; redeemOpen, selected, showOutcome and
 * purchasePlan use rememberSaveable and survive configuration changes, while the rest, including
 * confirmationStarted and the SIM list, start over.
 */
@Composable
fun SubscriptionScreen(onOpenPortal: () -> Unit, onBack: () -> Unit = {}) {
  val context = LocalContext.current
  val app = context.applicationContext
  val scope = rememberCoroutineScope()
  // The State object itself is kept, not only its delegated value, so TokenBalanceMessage can read
  // the latest access state when the outcome dialog composes.
  val localAccess = SubscriptionAirtimeAccess.localState.collectAsState()
  val localState by localAccess
  // Null means the link check in the first effect has not finished yet; the progress bar shows
  // while it stays null.
  var linked by remember { mutableStateOf<Boolean?>(null) }
  val statusState = remember { mutableStateOf<JSONObject?>(null) }
  var status by statusState
  val couponState = remember { mutableStateOf("") }
  val redeemOpenState = rememberSaveable { newRedeemOpenState() }
  val redeemOpen by redeemOpenState
  val redeemNoticeState = remember { mutableStateOf("") }
  val redeemNotice by redeemNoticeState
  val statusNoticeState = remember { mutableStateOf("") }
  var statusNotice by statusNoticeState
  val redeemingState = remember { mutableStateOf(false) }
  val redeeming by redeemingState
  val selectedState = rememberSaveable { newSelectedPlanState() }
  var selected by selectedState
  val confirmPlanState = remember { mutableStateOf<AirtimeSubscriptionPlan?>(null) }
  val confirmPlan by confirmPlanState
  val confirmationStartedState = remember { mutableStateOf(false) }
  val confirmationStarted by confirmationStartedState
  val showOutcomeState = rememberSaveable { newShowOutcomeState() }
  var showOutcome by showOutcomeState
  val purchasePlanState = rememberSaveable { newPurchasePlanState() }
  val simsState = remember { mutableStateOf<List<PaymentSim>>(emptyList()) }
  val selectedSimState = remember { mutableStateOf<PaymentSim?>(null) }
  // Re-derive the (EAT-anchored) expiry label every half minute so it stays accurate on-screen.
  var now by remember { mutableStateOf(System.currentTimeMillis()) }

  // A purchase is in progress exactly while the local access state reports a phase; this disables
  // Back, Purchase and the redeem entry.
  val purchasing = localState.phase != null
  // optBoolean yields false when the key is absent, so a missing status or a missing field both
  // count as not exempt.
  val remoteExempt = status?.optBoolean("exempt") == true
  // Each phase maps to a progress dialog title; null means no progress dialog is shown.
  val progressMessage = when (localState.phase) {
    null -> null
    SubscriptionAirtimeTransfer.Phase.CHECKING_BALANCE -> "Checking airtime…"
    SubscriptionAirtimeTransfer.Phase.TRANSFERRING -> "Purchasing…"
    SubscriptionAirtimeTransfer.Phase.VERIFYING -> "Validating transfer…"
  }
  // Keyed on the application context, so it runs once while the screen stays composed; unlinked
  // phones return early and never fetch the portal status.
  LaunchedEffect(app) {
    SubscriptionAirtimeAccess.load(app)
    linked = hasLink(app)
    if (linked != true) return@LaunchedEffect
    try {
      // The cached status shows first; the portal's live status then replaces it.
      status = cachedSubscriptionCodes(app)
      // If this fetch throws, the cached status assigned just before it stays on screen.
      status = withContext(Dispatchers.IO) { subscriptionCodesBlock(null, app) }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Only ask for a connection when nothing is known locally either.
      val saved = SubscriptionAirtimeAccess.localState.value
      // The notice appears only when nothing at all is known, e.g. no status, expiresAt 0 and
      // tokens 0; any cached status or saved balance suppresses it.
      if (status == null && saved.expiresAt == 0L && saved.tokens == 0L) {
        statusNotice = "Connect to the internet to refresh account status."
      }
    }
  }

  // Ticks every 30 seconds; the loop ends when the screen leaves composition and its effect is
  // cancelled.
  LaunchedEffect(Unit) {
    while (true) {
      delay(30_000)
      now = System.currentTimeMillis()
    }
  }

  // Re-runs whenever phase or notice changes. The outcome opens only for a purchase this screen
  // started, and only once the phase is back to null with a non-blank notice, so a notice already
  // in local state does not pop the dialog.
  LaunchedEffect(localState.phase, localState.notice) {
    if (confirmationStarted && localState.phase == null && localState.notice.isNotBlank()) showOutcome = true
  }

  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    TextButton(onClick = onBack, enabled = !purchasing) { Text("Back") }
    // Shows the later of the portal and local expiry, e.g. portal 1000 and local 2000 gives 2000;
    // a missing portal value counts as 0.
    SubscriptionBalance(remoteExempt, maxOf(status?.optLong("expiresAt") ?: 0L, localState.expiresAt), now, localState.tokens)
    // The bar shows while the link check is pending or a purchase phase is active.
    if (linked == null || purchasing) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (statusNotice.isNotBlank()) Text(statusNotice, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    if (linked == false) {
      Text("Pair this phone to redeem a code.", style = MaterialTheme.typography.bodyMedium)
      OutlinedButton(onOpenPortal, Modifier.fillMaxWidth()) { Text("Connect account") }
    }
    // Exempt accounts see no plans, no purchase controls and no redeem entry.
    if (!remoteExempt) {
      Text("Unlimited plans", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
      // Plans with zero tokens are time-based; the next list takes those with a positive token
      // count.
      AirtimeSubscriptionPlan.entries.filter { it.tokens == 0L }.forEach {
        // Tapping the plan that is already selected clears the selection.
        PlanRow(it, selected == it) { selected = if (selected == it) null else it }
      }
      Text("USSD token packs", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
      AirtimeSubscriptionPlan.entries.filter { it.tokens > 0 }.forEach {
        PlanRow(it, selected == it) { selected = if (selected == it) null else it }
      }
      // Purchase stays disabled with no plan selected, during a purchase or redemption, or while
      // local state asks for review.
      Button(
        onClick = { detectSimsAndPrepare(app, simsState, selectedSimState, selectedState, confirmPlanState) },
        modifier = Modifier.fillMaxWidth(),
        enabled = selected != null && !purchasing && !redeeming && !localState.reviewRequired,
      ) { Text("Purchase") }
      OutlinedButton(
        onClick = {},
        modifier = Modifier.fillMaxWidth(),
        enabled = false,
      ) { Text("Reset") }
      // The last purchase notice shows inline only after the phase has cleared, coloured by
      // success.
      if (!purchasing && localState.notice.isNotBlank()) {
        Text(localState.notice, color = if (localState.success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
      }
      if (localState.reviewRequired) {
        Text("Check your carrier message and contact your Bingwa admin before paying again.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
      }
      HorizontalDivider()
      // Needs linked to be exactly true, so it stays disabled while the link check is still
      // pending.
      FilledTonalButton({ openRedeemDialog(redeemOpenState, redeemNoticeState) }, Modifier.fillMaxWidth(), enabled = linked == true && !purchasing && !redeeming) { Text("Have a redeem code?") }
    }
    // After the redeem dialog closes, its last notice remains visible here until the dialog is
    // opened again.
    if (redeemNotice.isNotBlank() && !redeemOpen) Text(redeemNotice)
  }

  // The confirm dialog exists whenever confirmPlan is non-null; dismiss, CANCEL and PROCEED all
  // set it back to null.
  confirmPlan?.let { pendingPlan ->
    AlertDialog(
      onDismissRequest = { clearConfirmPlan(confirmPlanState) },
      title = { PlanAmountLabel(pendingPlan) },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          planContent(pendingPlan, simsState, selectedSimState)
          Text(
            "Your phone will dial USSD and send KES ${pendingPlan.amountKes} to 0700000000.",
            style = MaterialTheme.typography.bodySmall,
          )
          Text("Only one SIM can pay at a time. Stay on this screen until the app confirms the result.", style = MaterialTheme.typography.bodySmall)
        }
      },
      confirmButton = { purchaseButton(purchasePlanState, pendingPlan, scope, app, selectedSimState, confirmPlanState, confirmationStartedState) },
      dismissButton = { cancelButton(confirmPlanState) },
    )
  }

  // The progress dialog takes priority over the outcome dialog; back, outside taps and dismiss
  // requests are all ignored, so it stays until the phase returns to null.
  if (progressMessage != null) {
    AlertDialog(
      onDismissRequest = ::noOpAction,
      confirmButton = {},
      title = { progressText(progressMessage) },
      text = { LinearProgressIndicator(Modifier.fillMaxWidth()) },
      properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
  } else if (showOutcome) {
    // The plan comes from the saveable purchase state, because confirmPlan was already cleared
    // when PROCEED was pressed.
    val plan = readPurchasePlan(purchasePlanState)
    // With no stored plan the token count counts as 0, so the subscription wording is used.
    val buyingTokens = (plan?.tokens ?: 0L) > 0
    AlertDialog(
      onDismissRequest = { dismissOutcome(showOutcomeState, confirmationStartedState) },
      title = {
        SubscriptionTitle(
          when {
            // The title is chosen in order: success with tokens, any other success, review
            // required, then failure.
            localState.success && buyingTokens -> "Tokens added"
            localState.success -> "Subscription activated"
            localState.reviewRequired -> "Transfer needs review"
            else -> "Payment unsuccessful"
          },
        )
      },
      text = { TokenBalanceMessage(buyingTokens, localAccess) },
      confirmButton = { DismissOutcomeButton(showOutcomeState, confirmationStartedState) },
    )
  }

  // Requires the open flag, a linked phone and no exemption; a restored open flag waits here until
  // the link check reports true.
  if (redeemOpen && !remoteExempt && linked == true) {
    AlertDialog(
      onDismissRequest = { closeRedeemIfIdle(redeemingState, couponState, redeemOpenState) },
      title = { Text("Redeem code") },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Text("Enter a code from the portal to unlock the network backend.")
          RedeemFields(couponState, redeemingState, redeemNoticeState)
        }
      },
      confirmButton = { RedeemButton(scope, app, redeemOpenState, redeemingState, couponState, redeemNoticeState, statusState, statusNoticeState) },
      dismissButton = { CancelRedeemButton(redeemOpenState, redeemingState, couponState) },
    )
  }
}

// Small state read and write helpers, state creators, and the handlers that select a plan,
// load SIM details, open the redeem dialog and label a plan's payment amount.

private fun readAccessState(state: State<SubscriptionAirtimeAccess.State>): SubscriptionAirtimeAccess.State {
    return state.value
}

private fun readLinked(linked: MutableState<Boolean>): Boolean {
    return linked.value
}

private fun writeLinked(linked: MutableState<Boolean>, value: Boolean) {
    linked.value = value
}

private fun readStatus(status: MutableState<JSONObject?>): JSONObject? {
    return status.value
}

private fun writeStatus(status: MutableState<JSONObject?>, value: JSONObject?) {
    status.value = value
}

private fun readCoupon(coupon: MutableState<String>): String {
    return coupon.value
}

private fun writeCoupon(coupon: MutableState<String>, value: String) {
    coupon.value = value
}

/**
 * Created inside rememberSaveable, so the Boolean is saved and restored across configuration
 * changes.
 */
private fun newRedeemOpenState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readRedeemOpen(redeemOpen: MutableState<Boolean>): Boolean {
    return redeemOpen.value
}

private fun writeRedeemOpen(redeemOpen: MutableState<Boolean>, value: Boolean) {
    redeemOpen.value = value
}

private fun readRedeemNotice(redeemNotice: MutableState<String>): String {
    return redeemNotice.value
}

private fun writeRedeemNotice(redeemNotice: MutableState<String>, value: String) {
    redeemNotice.value = value
}

private fun readStatusNotice(statusNotice: MutableState<String>): String {
    return statusNotice.value
}

private fun writeStatusNotice(statusNotice: MutableState<String>, value: String) {
    statusNotice.value = value
}

private fun readRedeeming(redeeming: MutableState<Boolean>): Boolean {
    return redeeming.value
}

private fun writeRedeeming(redeeming: MutableState<Boolean>, value: Boolean) {
    redeeming.value = value
}

/**
 * Also created inside rememberSaveable; the plan is an enum, which a Bundle can store as
 * Serializable.
 */
private fun newSelectedPlanState(): MutableState<AirtimeSubscriptionPlan?> {
    return mutableStateOf<AirtimeSubscriptionPlan?>(null)
}

private fun readSelectedPlan(selected: MutableState<AirtimeSubscriptionPlan?>): AirtimeSubscriptionPlan? {
    return selected.value
}

private fun writeSelectedPlan(selected: MutableState<AirtimeSubscriptionPlan?>, plan: AirtimeSubscriptionPlan?) {
    selected.value = plan
}

private fun readConfirmPlan(confirmPlan: MutableState<AirtimeSubscriptionPlan?>): AirtimeSubscriptionPlan? {
    return confirmPlan.value
}

private fun writeConfirmPlan(confirmPlan: MutableState<AirtimeSubscriptionPlan?>, plan: AirtimeSubscriptionPlan?) {
    confirmPlan.value = plan
}

private fun readConfirmationStarted(confirmationStarted: MutableState<Boolean>): Boolean {
    return confirmationStarted.value
}

private fun writeConfirmationStarted(confirmationStarted: MutableState<Boolean>, value: Boolean) {
    confirmationStarted.value = value
}

private fun newShowOutcomeState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readShowOutcome(showOutcome: MutableState<Boolean>): Boolean {
    return showOutcome.value
}

private fun writeShowOutcome(showOutcome: MutableState<Boolean>, value: Boolean) {
    showOutcome.value = value
}

private fun newPurchasePlanState(): MutableState<AirtimeSubscriptionPlan?> {
    return mutableStateOf<AirtimeSubscriptionPlan?>(null)
}

private fun readPurchasePlan(purchasePlan: MutableState<AirtimeSubscriptionPlan?>): AirtimeSubscriptionPlan? {
    return purchasePlan.value
}

private fun writePurchasePlan(purchasePlan: MutableState<AirtimeSubscriptionPlan?>, plan: AirtimeSubscriptionPlan?) {
    purchasePlan.value = plan
}

private fun readSims(sims: MutableState<List<PaymentSim>>): List<PaymentSim> {
    return sims.value
}

private fun writeSims(sims: MutableState<List<PaymentSim>>, list: List<PaymentSim>) {
    sims.value = list
}

private fun readSelectedSim(selectedSim: MutableState<PaymentSim?>): PaymentSim? {
    return selectedSim.value
}

private fun writeSelectedSim(selectedSim: MutableState<PaymentSim?>, sim: PaymentSim?) {
    selectedSim.value = sim
}

private fun readNow(now: MutableState<Long>): Long {
    return now.value
}

private fun writeNow(now: MutableState<Long>, value: Long) {
    now.value = value
}

private fun selectPlan(plan: AirtimeSubscriptionPlan, selected: MutableState<AirtimeSubscriptionPlan?>) {
    writeSelectedPlan(selected, plan)
}

/**
 * Runs on the Purchase tap: it collects ready SIMs, preselects one and then opens the confirm
 * dialog by copying the current plan into confirmPlan.
 */
private fun detectSimsAndPrepare(
    app: Context,
    sims: MutableState<List<PaymentSim>>,
    selectedSim: MutableState<PaymentSim?>,
    selected: MutableState<AirtimeSubscriptionPlan?>,
    confirmPlan: MutableState<AirtimeSubscriptionPlan?>
) {
    val transport = AndroidUssdTransport(app)
    val readySims: MutableList<PaymentSim> = ArrayList<PaymentSim>()
    // Only slots that resolve to a ready subscription become payment SIMs
    for (slot in 0..1) {
        val result: AndroidUssdTransport.Result = transport.resolveSimSlot(slot)
        val ready = result as? AndroidUssdTransport.Result.Ready
        val sim: PaymentSim? = if (ready != null) PaymentSim(slot, ready.subscriptionId) else null
        sim?.let { readySims.add(it) }
    }
    writeSims(sims, readySims)
    val preferences: SharedPreferences = app.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE)
    // A remembered SIM must match both the stored slot and subscription id; an unset key reads -1,
    // which no probed slot can match.
    val remembered: PaymentSim? = readSims(sims).firstOrNull { sim: PaymentSim -> sim.slot == preferences.getInt("slot", -1) && sim.subscriptionId == preferences.getInt("subscription_id", -1) }
    // Without a remembered match, a lone SIM is preselected; with two SIMs, singleOrNull gives
    // null and the user must pick one before PROCEED is enabled.
    writeSelectedSim(selectedSim, remembered ?: readSims(sims).singleOrNull())
    // The plan is copied at tap time, so changing the selection later does not alter the open
    // dialog.
    writeConfirmPlan(confirmPlan, readSelectedPlan(selected))
}

/**
 * Clears any previous notice so a stale message does not appear inside the newly opened dialog.
 */
private fun openRedeemDialog(redeemOpen: MutableState<Boolean>, redeemNotice: MutableState<String>) {
    writeRedeemOpen(redeemOpen, true)
    writeRedeemNotice(redeemNotice, "")
}

private fun clearConfirmPlan(confirmPlan: MutableState<AirtimeSubscriptionPlan?>) {
    writeConfirmPlan(confirmPlan, null)
}

@Composable
private fun PlanAmountLabel(plan: AirtimeSubscriptionPlan) {
    Text(text = "Pay KES " + plan.amountKes + " with airtime")
}

@Composable
private fun SubscriptionTitle(title: String) {
    Text(
        text = title
    )
}

/**
 * On success the message depends on what was bought; otherwise the local notice is shown
 * unchanged, even if it is blank.
 */
@Composable
private fun TokenBalanceMessage(
    tokensPurchased: Boolean,
    localState: State<SubscriptionAirtimeAccess.State>
) {
    val localAirtimeState = localState.value

    val message = when {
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

/**
 * Clears both flags, so the phase effect cannot reopen the outcome until a new purchase sets
 * confirmationStarted again.
 */
@Composable
private fun DismissOutcomeButton(
    showOutcomeState: androidx.compose.runtime.MutableState<Boolean>,
    confirmationStartedState: androidx.compose.runtime.MutableState<Boolean>
) {
    TextButton(onClick = {
        writeShowOutcome(showOutcomeState, false)
        writeConfirmationStarted(confirmationStartedState, false)
    }) {
        Text("Dismiss")
    }
}

/**
 * Dismiss requests are ignored while a redemption runs; otherwise the coupon is cleared and the
 * dialog closed.
 */
private fun closeRedeemIfIdle(
    redeemingState: androidx.compose.runtime.MutableState<Boolean>,
    couponState: androidx.compose.runtime.MutableState<String>,
    redeemOpenState: androidx.compose.runtime.MutableState<Boolean>
) {
    if (!readRedeeming(redeemingState)) {
        writeCoupon(couponState, "")
        writeRedeemOpen(redeemOpenState, false)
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
        // The delegated variable writes straight into the shared coupon state that RedeemButton
        // reads.
        var coupon by couponState
        OutlinedTextField(
            value = coupon,
            onValueChange = { coupon = it.take(128) },
            label = { Text("Coupon code") },
            singleLine = true,
            enabled = !readRedeeming(redeemingState),
            modifier = Modifier.fillMaxWidth()
        )

        val notice = readRedeemNotice(redeemNoticeState)
        if (notice.isNotBlank()) {
            Text(text = notice, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * The redeeming flag is set and the notice cleared before the coroutine starts, so the button and
 * field disable on the next recomposition.
 */
@Composable
private fun RedeemButton(
    scope: CoroutineScope,
    app: Context,
    redeemOpenState: androidx.compose.runtime.MutableState<Boolean>,
    redeemingState: androidx.compose.runtime.MutableState<Boolean>,
    couponState: androidx.compose.runtime.MutableState<String>,
    redeemNoticeState: androidx.compose.runtime.MutableState<String>,
    statusState: androidx.compose.runtime.MutableState<JSONObject?>,
    statusNoticeState: androidx.compose.runtime.MutableState<String>
) {
    Button(
        onClick = {
            writeRedeeming(redeemingState, true)
            writeRedeemNotice(redeemNoticeState, "")

            scope.launch {
                // The coupon is read when the request starts; the field stays disabled until
                // redeeming is cleared, so the value cannot change mid-request.
                // The coupon is cleared and the panel closed only on success; on failure the code
                // is kept so it can be retried, and the notice explains why.
                redeemSubscriptionCode(app, couponState, statusState, statusNoticeState, redeemOpenState, redeemNoticeState, redeemingState)
                // Redeeming is cleared before the status refresh, so the dialog controls re-enable
                // without waiting on the network.
                writeRedeeming(redeemingState, false)
                try {
                    // The refresh runs after every redemption attempt, successful or not; on
                    // failure the previous status stays and only the notice is set.
                    writeStatus(statusState, withContext(Dispatchers.IO) { subscriptionCodesBlock(null, app) })
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    writeStatusNotice(statusNoticeState, "Connect to the internet to refresh account status.")
                }
            }
        },
        enabled = !readRedeeming(redeemingState) && readCoupon(couponState).isNotBlank()
    ) {
        Text(if (readRedeeming(redeemingState)) "Redeeming…" else "Redeem")
    }
}

/**
 * Disabled during a request; it clears the coupon but leaves the notice, which then shows below
 * the main column.
 */
@Composable
private fun CancelRedeemButton(
    redeemOpenState: androidx.compose.runtime.MutableState<Boolean>,
    redeemingState: androidx.compose.runtime.MutableState<Boolean>,
    couponState: androidx.compose.runtime.MutableState<String>
) {
    TextButton(
        onClick = {
            writeCoupon(couponState, "")
            writeRedeemOpen(redeemOpenState, false)
        },
        enabled = !readRedeeming(redeemingState)
    ) {
        Text("Cancel")
    }
}

/**
 * Exemption replaces the time text and hides the expiry line; an expiresAt of 0 also hides that
 * line.
 */
@Composable
private fun SubscriptionBalance(
    exempt: Boolean,
    expiresAt: Long,
    now: Long,
    tokens: Long,
) {
    val timeRemaining = if (exempt) {
        "Admin exemption"
    } else {
        // A past expiry gives a negative difference, which remainingTime shows as no active time.
        remainingTime(expiresAt.minus(now))
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.horizontalGradient(balanceGradient))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "Subscription balance",
            color = mint,
            style = MaterialTheme.typography.labelLarge,
        )
        Text(
            text = timeRemaining,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        // "Expires" versus "Expired" compares against the 30-second tick, so the word can lag the
        // real clock by up to half a minute.
        if (!exempt && expiresAt > 0) {
            Text(
                text = "${
                if (expiresAt > now) "Expires" else "Expired"
            } ${subscriptionExpiry.format(Instant.ofEpochMilli(expiresAt))}",
                color = mint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        HorizontalDivider(color = mint.copy(alpha = 0.35f))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${tokenCount(tokens)} tokens remaining",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "No expiry",
                color = mint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}


// Formats a remaining duration as "[D d  ]H h  M min".
private fun remainingTime(millis: Long): String {
    // Minutes are truncated, e.g. 93,900,000 ms is 1565 minutes, giving days 1, hours 26 % 24 = 2
    // and minutes 5, so "1 d  2 h  5 min"; 59,000 ms gives 0 minutes and the sub-minute text.
    if (millis <= 0) return "No active time"
    val totalMinutes = TimeUnit.MILLISECONDS.toMinutes(millis)
    if (totalMinutes == 0L) return "Less than 1 minute"
    val days = totalMinutes / (24 * 60)
    val hours = (totalMinutes / 60) % 24
    val minutes = totalMinutes % 60
    return buildString {
        if (days > 0) append("$days d  ")
        append("$hours h  $minutes min")
    }
}

/**
 * The whole row is one radio-role selectable target and is highlighted when selected; token packs
 * show their count and fixed terms instead of the plan title and description.
 */
@Composable
private fun PlanRow(
    plan: AirtimeSubscriptionPlan,
    selected: Boolean,
    onChoose: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Plans that carry tokens are shown as token packs rather than time-based plans
    val tokenPack = plan.tokens > 0L
    OutlinedCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(selected = selected, role = Role.RadioButton, onClick = onChoose)
                .background(if (selected) scheme.secondaryContainer else Color.Transparent)
                .padding(horizontal = 13.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(scheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (tokenPack) "▦" else "∞", color = scheme.onPrimaryContainer, style = MaterialTheme.typography.titleLarge)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    if (tokenPack) "${tokenCount(plan.tokens)} tokens" else plan.title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    if (tokenPack) "No expiry · 1 token per transaction" else plan.description,
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text("KES ${plan.amountKes}", color = scheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
        }
    }
}

// Plan summary followed by a radio list of the SIMs that can be charged.
@Composable
private fun planContent(
    plan: AirtimeSubscriptionPlan,
    sims: MutableState<List<PaymentSim>>,
    selectedSim: MutableState<PaymentSim?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (plan.tokens > 0) {
                "${tokenCount(plan.tokens)} USSD tokens. One token per transaction. No expiry."
            } else {
                "${plan.title} Bingwa subscription"
            },
        )
        // An empty list leaves selectedSim null, so PROCEED stays disabled.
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
                    // onClick is null so the row's selectable modifier handles the tap and there
                    // is only one click target.
                    RadioButton(selected = selectedSim.value == sim, onClick = null)
                    Text(sim.label)
                }
            }
        }
    }
}

/**
 * Enabled only once a SIM is chosen; the SIM is read again on click and the handler returns if it
 * has become null.
 */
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
    Button(
        enabled = selectedSim.value != null,
        onClick = {
        val sim = selectedSim.value ?: return@Button
        confirmPlan.value = null
        purchasePlan.value = plan
        confirmationStarted.value = true
        scope.launch {
            // Runs in the caller's scope. The prompt is closed and the confirmation flag is set
            // before this starts, so the UI switches state without waiting on the purchase.
            purchaseAirtimePlan(app, plan, sim)
        }
        },
    ) { Text("PROCEED") }
}

/**
 * Only closes the dialog; the selected plan stays, and the next Purchase tap probes the SIMs
 * again.
 */
@Composable
private fun cancelButton(confirmPlan: MutableState<AirtimeSubscriptionPlan?>) {
    TextButton(onClick = { confirmPlan.value = null }) { Text("CANCEL") }
}

/**
 * Serves as the progress dialog's dismiss handler, so dismiss requests do nothing.
 */
private fun noOpAction() = Unit

@Composable
private fun progressText(progressMessage: String) {
    Text(progressMessage)
}

/**
 * Same reset as DismissOutcomeButton, used when the outcome dialog is dismissed by back or an
 * outside tap.
 */
private fun dismissOutcome(
    showOutcome: MutableState<Boolean>,
    confirmationStarted: MutableState<Boolean>,
) {
    showOutcome.value = false
    confirmationStarted.value = false
}
