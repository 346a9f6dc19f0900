package co.belrovik.automation.ui.screens.portal

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import co.belrovik.automation.engine.portal.AirtimeSubscriptionPlan
import co.belrovik.automation.engine.portal.OnlinePortal
import co.belrovik.automation.engine.portal.SubscriptionAirtimeAccess
import co.belrovik.automation.engine.ussd.SubscriptionAirtimeTransfer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val balanceGradient = listOf(Color(0xFF12392F), Color(0xFF10614B))
private val mint = Color(0xFFADF4CB)
/**
 * The zone is pinned to Africa/Nairobi and the locale to English so the label reads the same on
 * any device. The 'EAT' suffix is literal text, so it is correct only because the zone is fixed.
 * For example, epoch millis 0 prints as "1 Jan 1970, 03:00 EAT".
 */
private val subscriptionExpiry = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm 'EAT'", Locale.ENGLISH)
    .withZone(ZoneId.of("Africa/Nairobi"))

/**
 * The grouping separator is fixed to a comma regardless of device locale, so 1234567 prints as
 * "1,234,567".
 */
private fun tokenCount(tokens: Long): String = String.format(Locale.ENGLISH, "%,d", tokens)

@Composable
fun SubscriptionScreen(onOpenPortal: () -> Unit, onBack: () -> Unit = {}) {
  val context = LocalContext.current
  val app = context.applicationContext
  val scope = rememberCoroutineScope()
  val localState by SubscriptionAirtimeAccess.localState.collectAsState()
  var linked by remember { mutableStateOf<Boolean?>(null) }
  var status by remember { mutableStateOf<JSONObject?>(null) }
  var coupon by remember { mutableStateOf("") }
  var redeemOpen by rememberSaveable { mutableStateOf(false) }
  var redeemNotice by remember { mutableStateOf("") }
  var statusNotice by remember { mutableStateOf("") }
  var redeeming by remember { mutableStateOf(false) }
  var selected by rememberSaveable { mutableStateOf<AirtimeSubscriptionPlan?>(null) }
  var confirmPlan by remember { mutableStateOf<AirtimeSubscriptionPlan?>(null) }
  var confirmationStarted by remember { mutableStateOf(false) }
  var showOutcome by rememberSaveable { mutableStateOf(false) }
  var purchasePlan by rememberSaveable { mutableStateOf<AirtimeSubscriptionPlan?>(null) }
  var sims by remember { mutableStateOf<List<SimInfo>>(emptyList()) }
  var selectedSim by remember { mutableStateOf<SimInfo?>(null) }
  // Re-derive the (EAT-anchored) expiry label every half minute so it stays accurate on-screen.
  var now by remember { mutableStateOf(System.currentTimeMillis()) }

  val purchasing = localState.phase != null
  val remoteExempt = status?.optBoolean("exempt") == true
  val progressMessage = when (localState.phase) {
    null -> null
    SubscriptionAirtimeTransfer.Phase.CHECKING_BALANCE -> "Checking airtime…"
    SubscriptionAirtimeTransfer.Phase.TRANSFERRING -> "Purchasing…"
    SubscriptionAirtimeTransfer.Phase.VERIFYING -> "Validating transfer…"
  }
  // Local state is loaded before anything else so the fallback check in the catch reads loaded
  // values rather than defaults.
  LaunchedEffect(app) {
    SubscriptionAirtimeAccess.load(app)
    linked = OnlinePortal.hasLink(app)
    // Unlinked phones skip the remote fetch, and the pairing prompt shows instead.
    if (linked != true) return@LaunchedEffect
    try {
      status = OnlinePortal.cachedSubscriptionCodes(app)
    } catch (e: CancellationException) {
      // Cancellation is rethrown so leaving the screen stops the effect instead of being treated
      // as a network failure.
      throw e
    } catch (e: Exception) {
      // Only ask for a connection when nothing is known locally either.
      val saved = SubscriptionAirtimeAccess.localState.value
      if (status == null && saved.expiresAt == 0L && saved.tokens == 0L) {
        statusNotice = "Connect to the internet to refresh account status."
      }
    }
  }

  // The loop ends when the screen leaves composition, because the effect's coroutine is cancelled
  // at the delay.
  LaunchedEffect(Unit) {
    while (true) {
      delay(30_000)
      now = System.currentTimeMillis()
    }
  }

  // The outcome dialog opens only for a purchase started here, once the phase is back to null and
  // a notice exists. A notice left from an earlier run does not pop it. The effect is keyed on
  // both values so a notice change with no phase change still triggers it.
  LaunchedEffect(localState.phase, localState.notice) {
    if (confirmationStarted && localState.phase == null && localState.notice.isNotBlank()) showOutcome = true
  }

  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    TextButton(onClick = onBack, enabled = !purchasing) { Text("Back") }
    // This shows the later of the server and local expiry. A missing status counts as 0, so the
    // local value still shows offline.
    SubscriptionBalance(remoteExempt, maxOf(status?.optLong("expiresAt") ?: 0L, localState.expiresAt), now, localState.tokens)
    // A null value for linked means the link check has not finished yet.
    if (linked == null || purchasing) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (statusNotice.isNotBlank()) Text(statusNotice, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    if (linked == false) {
      Text("Pair this phone to redeem a code.", style = MaterialTheme.typography.bodyMedium)
      OutlinedButton(onOpenPortal, Modifier.fillMaxWidth()) { Text("Connect account") }
    }
    if (!remoteExempt) {
      Text("Unlimited plans", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
      // Plans with zero tokens are listed as unlimited, and plans with a positive token count are
      // listed as packs.
      AirtimeSubscriptionPlan.entries.filter { it.tokens == 0L }.forEach {
        // Tapping the selected row again clears the selection.
        PlanRow(it, selected == it) { selected = if (selected == it) null else it }
      }
      Text("USSD token packs", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
      AirtimeSubscriptionPlan.entries.filter { it.tokens > 0 }.forEach {
        PlanRow(it, selected == it) { selected = if (selected == it) null else it }
      }
      Button(
        onClick = {
          if (sims.isEmpty()) sims = SimInfoProvider(app).list()
          selectedSim = sims.firstOrNull()
          confirmPlan = selected
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = selected != null && !purchasing && !redeeming && !localState.reviewRequired,
      ) { Text("Purchase") }
      OutlinedButton(
        onClick = {},
        modifier = Modifier.fillMaxWidth(),
        enabled = false,
      ) { Text("Reset") }
      if (!purchasing && localState.notice.isNotBlank()) {
        Text(localState.notice, color = if (localState.success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
      }
      if (localState.reviewRequired) {
        Text("Check your carrier message and contact your Bingwa admin before paying again.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
      }
      HorizontalDivider()
      FilledTonalButton({ redeemOpen = !redeemOpen; redeemNotice = "" }, Modifier.fillMaxWidth(), enabled = linked == true && !purchasing && !redeeming) { Text("Have a redeem code?") }
    }
    if (redeemNotice.isNotBlank() && !redeemOpen) Text(redeemNotice)
  }

  confirmPlan?.let { pendingPlan ->
    AlertDialog(
      onDismissRequest = { confirmPlan = null },
      title = { Text("Pay ${pendingPlan.priceLabel}?") },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          // With no SIMs, selectedSim stays null and Continue stays disabled.
          if (sims.isEmpty()) {
            Text("No usable SIMs are available.")
          } else {
            Text("Choose the SIM for this purchase:")
            sims.forEach {
              Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { selectedSim = it }) {
                RadioButton(selected = selectedSim == it, onClick = { selectedSim = it })
                Text(it.label())
              }
            }
          }
          Text(
            "Your phone will dial USSD and send KES ${pendingPlan.amountKes} to 0700000000.",
            style = MaterialTheme.typography.bodySmall,
          )
          Text("Only one SIM can pay at a time. Stay on this screen until the app confirms the result.", style = MaterialTheme.typography.bodySmall)
        }
      },
      confirmButton = {
        TextButton(
          enabled = selectedSim != null,
          onClick = {
            val sim = selectedSim ?: return@TextButton
            val started = SubscriptionAirtimeAccess.beginTransfer(pendingPlan).getOrElse {
              SubscriptionAirtimeAccess.recordStartFailure(it)
              confirmPlan = null
              return@TextButton
            }
            purchasePlan = pendingPlan
            confirmationStarted = true
            confirmPlan = null
            scope.launch(Dispatchers.IO) {
              val result = SubscriptionAirtimeTransfer(app.applicationContext).purchase(
                sim,
                pendingPlan,
                started.requestId,
                onPhase = SubscriptionAirtimeAccess::setPhase,
              )
              SubscriptionAirtimeAccess.finishTransfer(result)
            }
          },
        ) { Text("Continue") }
      },
      dismissButton = { TextButton(onClick = { confirmPlan = null }) { Text("Cancel") } },
    )
  }

  // While a phase is set the dialog ignores back presses and outside taps. The outcome dialog can
  // appear only after the phase returns to null.
  if (progressMessage != null) {
    AlertDialog(
      onDismissRequest = {},
      confirmButton = {},
      title = { Text(progressMessage) },
      text = { LinearProgressIndicator(Modifier.fillMaxWidth()) },
      properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
  } else if (showOutcome) {
    val plan = purchasePlan
    // A null plan counts as a non-token purchase, so the subscription wording is used.
    val buyingTokens = (plan?.tokens ?: 0L) > 0
    AlertDialog(
      onDismissRequest = { showOutcome = false; confirmationStarted = false },
      title = {
        Text(
          when {
            localState.success && buyingTokens -> "Tokens added"
            localState.success -> "Subscription activated"
            localState.reviewRequired -> "Transfer needs review"
            else -> "Payment unsuccessful"
          },
        )
      },
      text = {
        val token = localState.token
        val until = localState.expiresAt
          .takeIf { token.isNotBlank() && it > 0L }
          ?.let { "\n\nActive until ${subscriptionExpiry.format(Instant.ofEpochMilli(it))}" }
          .orEmpty()
        val unlocked = localState.tokens.takeIf { token.isNotBlank() && it > 0L }
          ?.let { "\n\nTotal token balance: ${tokenCount(it)}\nToken expiry: ${tokenCount(it)} days from now" }
          .orEmpty()
        val text = if (localState.success) {
          if (buyingTokens) "Thank you. Your token purchase has been confirmed and credited." else "Thank you. Your payment has been accepted and your subscription is active."
        } else localState.notice
        Text(text + until + unlocked)
      },
      confirmButton = {
        TextButton(onClick = { showOutcome = false; confirmationStarted = false }) { Text("Done") }
      },
    )
  }

  // This dialog is hidden for exempt accounts and for phones that are not linked.
  if (redeemOpen && !remoteExempt && linked == true) {
    AlertDialog(
      onDismissRequest = { if (!redeeming) { redeemOpen = false; coupon = "" } },
      title = { Text("Redeem code") },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          Text("Enter a code from the portal to unlock the network backend.")
          OutlinedTextField(coupon, { v -> coupon = v }, label = { Text("Code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
          if (redeemNotice.isNotBlank()) Text(redeemNotice)
        }
      },
      confirmButton = {
        TextButton(
          enabled = !redeeming && coupon.trim().isNotEmpty(),
          onClick = {
            val code = coupon.trim()
            scope.launch {
              redeeming = true
              runCatching { co.belrovik.automation.auth.BingwaLinker(app.applicationContext).redeemSubscriptionCode(code) }
                .onSuccess { result ->
                  val refreshed = OnlinePortal.subscriptionCodes(app, allowCached = false).getOrThrow()
                  status = refreshed
                  statusNotice = ""
                  redeemNotice = if (!result.accepted) "Code rejected" else "Plan granted: ${result.planName}."
                  if (result.accepted) {
                    coupon = ""
                    redeemOpen = false
                    // The dialog is already closed, so the notice shows under the screen for 1.2 s
                    // and then clears.
                    delay(1200); redeemNotice = ""
                  }
                }
                .onFailure {
                  redeemNotice = "Could not reach the server to redeem. Check connection and try again."
                }
              // This runs after either branch and re-enables the redeem and purchase controls.
              redeeming = false
            }
          },
        ) { Text(if (redeeming) "Redeeming…" else "Redeem") }
      },
      dismissButton = { TextButton({ redeemOpen = false; coupon = "" }, enabled = !redeeming) { Text("Close") } },
    )
  }
}

@Composable
private fun SubscriptionBalance(exempt: Boolean, expiresAt: Long, now: Long, tokens: Long) {
  Card(
    colors = CardDefaults.cardColors(containerColor = Color.Transparent),
    shape = RoundedCornerShape(24.dp),
  ) {
    Column(
      Modifier
        .background(Brush.linearGradient(balanceGradient))
        .padding(22.dp),
    ) {
      Text(
        if (exempt) "Exempt plan" else "Subscription",
        color = mint, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge,
      )
      // The comparison uses the timer-refreshed now, so the label switches to the plan prompt
      // within 30 s of expiry.
      val active = expiresAt > now
      Text(
        when {
          exempt -> "Unlimited access"
          active -> "Active until"
          else -> "Select a plan to activate"
        },
        color = Color.White, style = MaterialTheme.typography.headlineSmall,
      )
      if (active) Text(subscriptionExpiry.format(Instant.ofEpochMilli(expiresAt)), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
      if (tokens > 0) Text("${tokenCount(tokens)} tokens loaded", color = mint)
    }
  }
}

@Composable
private fun PlanRow(plan: AirtimeSubscriptionPlan, selected: Boolean, onClick: () -> Unit) {
  Row(
    Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .border(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, RoundedCornerShape(18.dp))
      .padding(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    RadioButton(selected = selected, onClick = onClick)
    Column(Modifier.weight(1f)) {
      Text(plan.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
      Text(plan.label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    Spacer(Modifier.width(8.dp))
    Text(plan.priceLabel, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
  }
}
