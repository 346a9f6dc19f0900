/*
 * Stores learned USSD reply sequences as JSON strings in private SharedPreferences, one entry per
 * offer id. initialize must be called before any load, save or delete, otherwise prefs() throws.
 * All public methods are synchronized on the object, so setEnabled's load followed by save runs as
 * one unit.
 */
package co.belrovik.automation.engine.execution

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object LearnedSignatureStore {
    private const val PREFS = "bingwa_learned_signatures_v1"
    @Volatile private var app: Context? = null
    data class Step(val prompt: String, val reply: String)
    data class Signature(val steps: List<Step>, val enabled: Boolean, val dialTemplate: String? = null)

    fun initialize(context: Context) { app = context.applicationContext }
    private fun prefs(): SharedPreferences = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        ?: error("Signature store not initialized")

    @Synchronized
    fun load(offerId: String): Signature? {
        // A missing key returns null, and so does any parse failure (missing steps, a non-string
        // field) instead of throwing.
        val raw = prefs().getString(offerId, null) ?: return null
        return try {
            val json = JSONObject(raw); val arr = json.getJSONArray("steps")
            // enabled defaults to true when absent, and a blank or missing dialTemplate is read
            // back as null.
            Signature((0 until arr.length()).map { i ->
                val s = arr.getJSONObject(i); Step(s.getString("prompt"), s.getString("reply"))
            }, json.optBoolean("enabled", true), json.optString("dialTemplate").ifBlank { null })
        } catch (_: Exception) { null }
    }

    @Synchronized
    fun save(offerId: String, steps: List<Step>, enabled: Boolean = true, dialTemplate: String? = null): Boolean {
        // Rejects a blank id, an empty list or more than 30 steps, returning false without writing
        // anything.
        if (offerId.isBlank() || steps.isEmpty() || steps.size > 30) return false
        val valid = steps.all {
            // Lengths are checked before trimming, and the sensitive-word test is a
            // case-insensitive whole-word match across prompt and reply.
            it.prompt.isNotBlank() && it.reply.isNotBlank() && it.prompt.length <= 300 && it.reply.length <= 200 &&
                !Regex("(?i)\\b(pin|password|otp|secret)\\b").containsMatchIn(it.prompt + " " + it.reply)
        }
        if (!valid) return false
        val arr = JSONArray()
        steps.forEach { arr.put(JSONObject().put("prompt", it.prompt.trim()).put("reply", it.reply.trim())) }
        // commit writes synchronously and reports success; a null dialTemplate leaves the key out,
        // so load returns null for it.
        return prefs().edit().putString(offerId, JSONObject()
            .put("enabled", enabled).put("steps", arr).put("dialTemplate", dialTemplate).toString()).commit()
    }

    @Synchronized
    fun setEnabled(offerId: String, enabled: Boolean): Boolean =
        load(offerId)?.let { save(offerId, it.steps, enabled, it.dialTemplate) } ?: false

    @Synchronized
    fun delete(offerId: String): Boolean = prefs().edit().remove(offerId).commit()
}
