/*
 * Shows the loyalty points settings and runs the save actions. Rules and the seven numeric fields
 * live in Compose state seeded once from `PointsAwardStore`. The store is written only when Save
 * rules, Save plan, Save referral or one of the SMS switches is used. The store's member list and
 * the offer catalog are read once and shown as they are.
 */
package co.belrovik.automation.ui.screens.other

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.rewards.PointsAwardStore

/**
 * Labels double as keys into the `numbers` map. Their order must match the value list zipped with
 * them below.
 */
private val numberFields = listOf(
    "Points per purchase", "Streak days", "Streak points", "Referrer points", "Welcome points", "Reward cost", "Redemption limit",
)

/**
 * The rules and a plan per reward offer are saved by their buttons; the switches save at once.
 * Items are emitted straight into the caller's layout with no container of their own.
 */
@Composable
fun PointsAwardScreen() {
    val context = LocalContext.current
    val store = remember(context) { PointsAwardStore(context) }
    // The catalog is read once per context, so offers added elsewhere don't show until the screen
    // is composed again.
    val offers = remember(context) { OfferCatalogStore(context).all() }
    // This snapshot only seeds the state below. Nothing here reads it again after a save.
    val saved = remember(store) { store.rules() }
    var enabled by remember { mutableStateOf(saved.enabled) }
    val numbers = remember {
        mutableStateMapOf<String, String>().apply {
            // `zip` pairs each label with the value at the same position, so `Streak days` gets
            // `streakDays`. If one list grew longer, `zip` would drop its extra entries.
            numberFields.zip(with(saved) { listOf(pointsPerPurchase, streakDays, streakPoints, referrerPoints, welcomePoints, cost, limit) })
                .forEach { (label, value) -> put(label, value.toString()) }
        }
    }
    var rewardOffer by remember { mutableStateOf(saved.rewardOffer) }
    var period by remember { mutableStateOf(saved.period) }
    var ready by remember { mutableStateOf(store.smsReady()) }
    var progress by remember { mutableStateOf(store.smsProgress()) }
    var awardsMessage by remember { mutableStateOf(store.awardsMessageEnabled()) }
    var smsCommands by remember { mutableStateOf(store.smsCommands()) }
    // Read once per store, so a referral saved below doesn't update this list while the screen
    // stays composed.
    val members = remember(store) { store.members() }
    var customer by remember { mutableStateOf("") }
    var referrer by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // A missing, empty or non-numeric entry counts as 0. Because input is cut to five digits, the
    // largest value is 99999 and `toIntOrNull` can't overflow.
    fun number(label: String) = numbers[label]?.toIntOrNull() ?: 0
    // Built fresh on each click from the current field text. For example, an empty `Streak days`
    // field is sent as 0.
    fun rules() = PointsAwardStore.Rules(
        enabled, number("Points per purchase"), number("Streak days"), number("Streak points"), number("Referrer points"),
        number("Welcome points"), rewardOffer, number("Reward cost"), number("Redemption limit"), period,
    )

    Text("Award rules", style = MaterialTheme.typography.titleMedium)
    AwardToggle("Award points on confirmed purchases", enabled) { enabled = it }
    numberFields.forEach { label ->
        OutlinedTextField(
            value = numbers[label].orEmpty(),
            onValueChange = { numbers[label] = it.filter(Char::isDigit).take(5) },
            label = { Text(label) },
            singleLine = true,
        )
    }
    Text("Reward offer")
    // The offer's id is stored and its name is only displayed.
    offers.forEach { offer -> AwardChoice(offer.name, rewardOffer == offer.id) { rewardOffer = offer.id } }
    Text("Redemption limit per")
    // The period is stored as the displayed word itself.
    listOf("Day", "Week", "Month").forEach { AwardChoice(it, period == it) { period = it } }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // saveRules refuses points per purchase outside 1..10000.
        Button(onClick = {
            message = runCatching { store.saveRules(rules()) }.fold({ "Rules saved." }, { "Points per purchase must be 1 to 10000." })
        }) { Text("Save rules") }
        // Disabled until an offer is chosen, so a plan is always keyed by a non-blank offer id.
        Button(enabled = rewardOffer.isNotBlank(), onClick = {
            store.savePlan(rewardOffer, rules())
            message = "Plan saved for this reward offer."
        }) { Text("Save plan") }
    }

    Text("Points SMS", style = MaterialTheme.typography.titleMedium)
    // The state is set before saving, so the store receives the new value together with the other
    // reminder's current one.
    AwardToggle("Reward ready reminder", ready) { ready = it; store.saveReminderRules(ready, progress) }
    AwardToggle("Points progress reminder", progress) { progress = it; store.saveReminderRules(ready, progress) }
    AwardToggle("Points awarded message", awardsMessage) { awardsMessage = it; store.saveAwardsMessage(it) }
    AwardToggle("SMS commands BALANCE, OFFERS, REDEEM", smsCommands) { smsCommands = it; store.saveSmsCommands(it) }

    Text("Members", style = MaterialTheme.typography.titleMedium)
    if (members.isEmpty()) Text("No points yet.", style = MaterialTheme.typography.bodySmall)
    // Null parts are skipped, so a member without a name shows as, for example, `phone: 40
    // points`.
    members.forEach { Text(listOfNotNull(it.phone, it.name).joinToString(" ") + ": ${it.points} points") }

    Text("Referral", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(value = customer, onValueChange = { customer = it }, label = { Text("New customer number") }, singleLine = true)
    OutlinedTextField(value = referrer, onValueChange = { referrer = it }, label = { Text("Referrer number") }, singleLine = true)
    Button(onClick = { message = store.refer(customer, referrer) }) { Text("Save referral") }
    // Save rules, Save plan and Save referral all share this line, and the latest action's text
    // replaces the earlier one.
    if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
}

/**
 * The label takes the leftover width so the switch sits at the row's end. The caller owns the
 * checked state.
 */
@Composable
private fun AwardToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun AwardChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // The radio button has no click handler of its own, so taps anywhere on the row go to
        // `onClick`.
        RadioButton(selected, null)
        Text(label)
    }
}
