/*
 * Renders one option screen of an offer inside the Offers page's dialog, chosen by the screen
 * string. The small private controls at the end each read their preference key once per key and
 * write it back on every change, so the prefs file rather than Compose state is what persists.
 * Customer message templates are the exception: they are edited in a map and written together on
 * Save templates. The Signature screen works with the learned signature store and the USSD
 * learning bridge instead, and recomputes its live capture whenever clockPulse changes. Results of
 * actions go into optionMessage, which is owned by the caller and shown at the bottom.
 */
package co.belrovik.automation.ui.screens.offers

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import co.belrovik.automation.engine.execution.CarrierResultClassifier
import co.belrovik.automation.engine.execution.LearnedSignatureStore
import co.belrovik.automation.engine.execution.OfferExecutionPreparer
import co.belrovik.automation.engine.execution.PreparationResult
import co.belrovik.automation.engine.messages.CustomerSms
import co.belrovik.automation.engine.offers.OfferDefinition
import co.belrovik.automation.engine.offers.OfferExecutionSettings
import co.belrovik.automation.engine.ussd.AdvancedUssdDialBridge
import co.belrovik.automation.engine.ussd.UssdSignatureLearning
import co.belrovik.automation.ui.screens.other.CustomerTemplateFields

/**
 * One of the offer's option screens. Each value is written as it changes to prefs
 * bingwa_offer_options_v1 under "<offer id>::<screen>::<field>", where OfferExecutionSettings and
 * CustomerSms read it; the screen names are the sections they read.
 */
@Composable
internal fun OfferOptionScreen(
    offer: OfferDefinition,
    screen: String,
    offers: List<OfferDefinition>,
    clockPulse: MutableIntState,
    optionMessage: MutableState<String>,
) {
    val context = LocalContext.current
    // Remembered per context, so every control on every screen of this dialog writes to the same
    // prefs file.
    val prefs = remember(context) { context.getSharedPreferences("bingwa_offer_options_v1", Context.MODE_PRIVATE) }
    // Builds each preference key; offer "o1" on "Offer Settings" with field "value" gives
    // "o1::Offer Settings::value". Several screens reuse the field names value, mode and enabled,
    // and the screen part keeps them apart.
    val key = { field: String -> "${offer.id}::$screen::$field" }
    // Fallbacks and alternatives must be other active offers; they are stored by id.
    val others = offers.filter { it.active && it.id != offer.id }.map { it.id to it.name }
    // For the mode choice the stored value and the label are the same text.
    val modes = listOf("SIMPLE" to "SIMPLE", "ADVANCED" to "ADVANCED")
    when (screen) {
        "Offer Settings" -> {
            // OptionChoice's default fallback is the empty string, so the Default SIM chip is the
            // one selected when nothing has been stored yet.
            OptionChoice(prefs, key("value"), listOf("" to "Default SIM", "SIM1" to "SIM 1", "SIM2" to "SIM 2"))
            // The shown count starts from OfferExecutionSettings.dialRetryCount rather than the
            // prefs directly; each chip from 0 to 3 writes an Int under the dialRetryCount field
            // and selects itself.
            var retries by remember(offer.id) { mutableIntStateOf(OfferExecutionSettings.dialRetryCount(offer.id)) }
            Text("Dial retries")
            FlowRow {
                (0..3).forEach { count ->
                    FilterChip(retries == count, { retries = count; prefs.edit().putInt(key("dialRetryCount"), count).apply() }, { Text("$count") })
                }
            }
        }
        "Signature" -> {
            // Loaded once per offer, then reloaded after a toggle or a save so the list and the
            // switch match the store.
            var saved by remember(offer.id) { mutableStateOf(LearnedSignatureStore.load(offer.id)) }
            // Recomputed whenever clockPulse changes, which the Offers page bumps every second, so
            // learning progress shows without a callback. Learn uses the offer's preferred SIM or
            // slot 0, joins any preparer errors with "; ", and reports a rejected start by its
            // reason.
            val capture = remember(offer.id, clockPulse.intValue) { UssdSignatureLearning.capture(offer.id) }
            // Saved steps are numbered from 1, each shown as prompt → reply.
            saved?.let { signature ->
                signature.steps.forEachIndexed { index, step -> Text("${index + 1}. ${step.prompt} → ${step.reply}") }
                OptionToggle("Use learned signature", signature.enabled) {
                    LearnedSignatureStore.setEnabled(offer.id, it)
                    saved = LearnedSignatureStore.load(offer.id)
                }
            } ?: Text("No learned signature.")
            // Learning dials the offer for a stand-in recipient and records each menu answered.
            Button(onClick = {
                val slot = OfferExecutionSettings.preferredSim(offer.id) ?: 0
                optionMessage.value = when (val prepared = OfferExecutionPreparer.prepare(offer, UssdSignatureLearning.INTERNAL_RECIPIENT, slot, learning = true)) {
                    is PreparationResult.Rejected -> prepared.errors.joinToString("; ")
                    is PreparationResult.Ready -> when (val start = AdvancedUssdDialBridge.startLearning(context, prepared.snapshot)) {
                        is AdvancedUssdDialBridge.Result.Started -> "Learning started."
                        is AdvancedUssdDialBridge.Result.Rejected -> start.reason
                    }
                }
            }) { Text("Learn") }
            // The capture list shows while a learning run exists; Save signature appears only once
            // it is complete. A successful save stops the run and reloads the saved signature,
            // while a refused save only sets the message.
            capture?.let { learned ->
                Text(learned.message)
                learned.steps.forEachIndexed { index, step -> Text("${index + 1}. ${step.prompt} → ${step.reply}") }
                if (learned.complete) Button(onClick = {
                    if (LearnedSignatureStore.save(offer.id, learned.steps, dialTemplate = offer.initialUssdTemplate)) {
                        UssdSignatureLearning.stop(offer.id)
                        saved = LearnedSignatureStore.load(offer.id)
                        optionMessage.value = "Signature saved."
                    } else optionMessage.value = "This signature cannot be saved."
                }) { Text("Save signature") }
            }
        }
        "Fallback Offers" -> {
            Text("Fallback offer")
            OptionChoice(prefs, key("value"), others)
            // One switch per Rejection entry, stored under "<NAME>::enabled"; an entry named X_Y
            // is labelled "On x y". Unset switches read as off.
            CarrierResultClassifier.Rejection.entries.forEach { rejection ->
                OptionSwitch(prefs, key("${rejection.name}::enabled"), "On ${rejection.name.lowercase().replace('_', ' ')}")
            }
        }
        "Alternative Offers" -> {
            Text("When the offer is unavailable")
            // Both the offer chips and the custom name and code fields are always shown and
            // stored, whichever source is chosen.
            OptionChoice(prefs, key("source"), listOf("Offer" to "Another offer", "Custom" to "Custom"))
            OptionChoice(prefs, key("value"), others)
            OptionText(prefs, key("customName"), "Custom name")
            OptionText(prefs, key("customCode"), "Custom code")
            OptionChoice(prefs, key("mode"), modes)
        }
        "USSD Auto Switch" -> {
            // Times and the date are free text, trimmed on write and not checked here.
            OptionSwitch(prefs, key("enabled"), "Enabled")
            OptionText(prefs, key("start"), "Start (HH:mm)")
            OptionText(prefs, key("end"), "End (HH:mm)")
            OptionChoice(prefs, key("repeat"), listOf("Daily" to "Daily", "Once" to "Once"))
            OptionText(prefs, key("date"), "Date when once (YYYY-MM-DD)")
            OptionChoice(prefs, key("mode"), modes)
            OptionText(prefs, key("value"), "USSD code")
        }
        "Customer Messages" -> {
            // Falls back to "Global", so the Global chip is selected when nothing has been stored.
            OptionChoice(prefs, key("smsMode"), listOf("Global" to "Global", "Custom" to "Custom", "Off" to "Off"), "Global")
            // Templates are read once per offer into this map; edits stay in it until Save
            // templates and are dropped if the screen leaves composition first. A missing template
            // reads as an empty string.
            val drafts = remember(offer.id) {
                mutableStateMapOf<CustomerSms.Event, String>().apply {
                    CustomerSms.editableEvents.forEach { put(it, prefs.getString(key(it.key), "").orEmpty()) }
                }
            }
            CustomerTemplateFields(drafts)
            // All drafts are written in a single prefs edit, each under its event's key field.
            Button(onClick = {
                prefs.edit().apply { drafts.forEach { (event, text) -> putString(key(event.key), text) } }.apply()
                optionMessage.value = "Templates saved."
            }) { Text("Save templates") }
        }
        "Active Hours" -> {
            OptionSwitch(prefs, key("enabled"), "Enabled")
            OptionText(prefs, key("value"), "On time (HH:mm)")
            OptionText(prefs, key("secondary"), "Off time (HH:mm)")
        }
        "Payment Matching" -> {
            // Counts the other active offers priced the same as this one; with two others at KES
            // 50 it shows 2.
            val samePrice = offers.count { it.active && it.id != offer.id && it.priceKes == offer.priceKes }
            Text("An M-PESA payment of exactly KES ${offer.priceKes} buys this offer while it is active and within its active hours.")
            Text("Other active offers at this price: $samePrice. Payment channels and blocked customers are set in SMS Processing.")
        }
    }
    // The message belongs to the caller, so text set on one screen still shows after switching to
    // another.
    if (optionMessage.value.isNotEmpty()) Text(optionMessage.value)
}

@Composable
private fun OptionText(prefs: SharedPreferences, key: String, label: String) {
    // The field shows exactly what was typed while the stored value is trimmed: typing "12:00 "
    // stores "12:00", and that trimmed text is what shows when the screen is reopened.
    var value by remember(key) { mutableStateOf(prefs.getString(key, "").orEmpty()) }
    OutlinedTextField(value, { value = it; prefs.edit().putString(key, it.trim()).apply() }, label = { Text(label) }, singleLine = true)
}

@Composable
private fun OptionSwitch(prefs: SharedPreferences, key: String, label: String) {
    // A missing key reads as false, so every switch starts off until it is turned on.
    var on by remember(key) { mutableStateOf(prefs.getBoolean(key, false)) }
    OptionToggle(label, on) { on = it; prefs.edit().putBoolean(key, it).apply() }
}

/** Chips for [choices] (stored value to label). */
@Composable
private fun OptionChoice(prefs: SharedPreferences, key: String, choices: List<Pair<String, String>>, fallback: String = "") {
    // Keyed on the preference key, so switching offer or screen rereads the stored value instead
    // of keeping the previous chip.
    var value by remember(key) { mutableStateOf(prefs.getString(key, fallback).orEmpty()) }
    FlowRow {
        choices.forEach { (stored, label) ->
            FilterChip(value == stored, { value = stored; prefs.edit().putString(key, stored).apply() }, { Text(label) })
        }
    }
}
