/*
 * Reads the bundled offers JSON array from app assets and turns each element into an
 * OfferDefinition marked with source "BUNDLED_LOCAL".
 */
package co.belrovik.automation.engine.offers

import android.content.Context
import org.json.JSONArray

object BundledOfferCatalog {
    fun load(context: Context): List<OfferDefinition> {
        // The whole asset is read into one string, and `use` closes the reader even if reading
        // fails.
        val json = context.assets.open("bundled_offers.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(json)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // getString and getInt throw JSONException on a missing or mistyped required field, so
            // one bad entry fails the whole load.
            val dataAmount = o.getString("data_amount")
            OfferDefinition(
                id = o.getString("id"),
                name = dataAmount,
                category = when {
                    // The checks run in order, so a label such as "50 SMS + 10 min" becomes SMS,
                    // and a label that matches none of them becomes DATA.
                    dataAmount.contains("sms", ignoreCase = true) -> OfferCategory.SMS
                    dataAmount.contains("min", ignoreCase = true) -> OfferCategory.MINUTES
                    dataAmount.contains("bonga", ignoreCase = true) -> OfferCategory.OTHER
                    else -> OfferCategory.DATA
                },
                priceKes = o.getInt("price"),
                validityLabel = o.optString("validity"),
                initialUssdTemplate = o.getString("ussd_code"),
                mode = if (o.optBoolean("use_advanced_mode")) OfferMode.ADVANCED else OfferMode.SIMPLE,
                active = o.optBoolean("is_active", true),
                source = "BUNDLED_LOCAL",
            )
        }
    }
}
