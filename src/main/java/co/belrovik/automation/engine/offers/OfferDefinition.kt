/*
 * Describes one purchasable offer with its USSD entry template and optional follow-up steps, and
 * validationErrors gathers every problem instead of stopping at the first.
 */
package co.belrovik.automation.engine.offers

import java.util.UUID

/**
 * Leaving out id gives each instance a new random UUID.
 */
data class OfferDefinition(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val category: OfferCategory,
    val priceKes: Int,
    val validityLabel: String,
    val initialUssdTemplate: String,
    val mode: OfferMode = OfferMode.SIMPLE,
    val steps: List<UssdStep> = emptyList(),
    val active: Boolean = true,
    val source: String = "CUSTOM",
) {
    fun validationErrors(): List<String> = buildList {
        if (name.isBlank()) add("Offer name is required")
        if (priceKes < 0) add("Price cannot be negative")
        if (initialUssdTemplate.isBlank()) add("USSD code is required")
        // An empty step list passes, and a price of zero is accepted.
        if (steps.any { it.responseTemplate.isBlank() }) add("USSD steps must have responses")
    }
}
