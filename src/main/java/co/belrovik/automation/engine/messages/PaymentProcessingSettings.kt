/*
 * Stores the automation toggles and a block list in one private SharedPreferences file. Each
 * boolean flag reads as true until it is set; channel flags are keyed "channel.<NAME>". add and
 * blocked normalize a phone or name into the same key, so a lookup matches the stored entry, and
 * entries lists them back sorted by label. Writes use apply, so readers of these preferences see
 * them straight away.
 */
package co.belrovik.automation.engine.messages

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferences for the payment-message automation.
 *
 * Unmasking, contact learning and every payment channel are enabled by
 * default. Blocked phone numbers and customer names are stored as
 * "label\nreason" entries under "block." keys.
 */
class PaymentProcessingSettings(context: Context) {
    private val prefs = context.getSharedPreferences("bingwa_payment_processing", Context.MODE_PRIVATE)

    var unmask: Boolean
        get() = prefs.getBoolean(KEY_UNMASK, true)
        set(value) = prefs.edit().putBoolean(KEY_UNMASK, value).apply()

    var learnContacts: Boolean
        get() = prefs.getBoolean(KEY_LEARN_CONTACTS, true)
        set(value) = prefs.edit().putBoolean(KEY_LEARN_CONTACTS, value).apply()

    fun allows(channel: PaymentChannel) = prefs.getBoolean("$KEY_CHANNEL.${channel.name}", true)

    fun setAllowed(channel: PaymentChannel, checked: Boolean) {
        prefs.edit().putBoolean("$KEY_CHANNEL.${channel.name}", checked).apply()
    }

    /**
     * Only String values under "block." keys are listed. A value without a newline gets an empty
     * reason, and the Block id is the preference key that remove deletes.
     */
    fun entries(): List<Block> = prefs.all.mapNotNull { (key, value) ->
        if (!key.startsWith(KEY_BLOCK) || value !is String) return@mapNotNull null
        val parts = value.split('\n', limit = 2)
        Block(key, parts.first(), parts.getOrElse(1) { "" })
    }.sortedBy { it.label.lowercase() }

    fun add(label: String, reason: String): Boolean {
        val clean = label.trim()
        // Labels containing letters are names; anything else must be a Kenyan phone number.
        val key = if (clean.any(Char::isLetter)) nameKey(clean) else phoneKey(clean)
        // Returns false for an invalid phone, a name with no letters or digits left, or an inner
        // newline that would break the label/reason split.
        if (key == null || clean.contains('\n')) return false
        prefs.edit().putString(key, "$clean\n${reason.trim()}").apply()
        return true
    }

    fun remove(entry: Block) = prefs.edit().remove(entry.id).apply()

    /**
     * An invalid phone skips the phone check; a null or unusable name then yields false.
     */
    fun blocked(phone: String, name: String?): Boolean {
        phoneKey(phone)?.let { if (prefs.contains(it)) return true }
        return name?.let { nameKey(it)?.let(prefs::contains) } ?: false
    }

    private fun phoneKey(input: String): String? {
        val phone = input.replace(Regex("[\\s()-]"), "")
        // For example, "+254 712-345-678" strips to "+254712345678" and keeps "712345678".
        // "0712345678" maps to the same key.
        if (!phone.matches(Regex("""(?:\+?254|0)[17][0-9]{8}"""))) return null
        return KEY_PHONE + phone.takeLast(9)
    }

    private fun nameKey(input: String): String? {
        // For example, "Jane  O'Doe" becomes "jane o doe".
        val name = input.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
        return if (name.isEmpty()) null else KEY_NAME + name
    }

    data class Block(val id: String, val label: String, val reason: String)

    private companion object {
        const val KEY_UNMASK = "unmask"
        const val KEY_LEARN_CONTACTS = "learnContacts"
        const val KEY_CHANNEL = "channel"
        const val KEY_BLOCK = "block."
        const val KEY_PHONE = "${KEY_BLOCK}phone."
        const val KEY_NAME = "${KEY_BLOCK}name."
    }
}
