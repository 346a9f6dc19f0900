/*
 * Collects readable error messages for an offer definition by adding the offer's own validation
 * errors to price, validity, USSD code format, mode, step-count, length and placeholder checks.
 * Messages are added in check order, and an empty result means that no rule failed.
 */
package co.belrovik.automation.engine.offers

object OfferSequenceValidator {
    /**
     * Matches a brace-wrapped identifier such as {pin}, and the key is uppercased before the
     * lookup in allowed, so placeholder case does not matter.
     */
    private val placeholder = Regex("""\{[A-Za-z_][A-Za-z_0-9]*\}""")
    private val allowed = setOf("PHONE", "RECIPIENT", "NUMBER", "PIN")

    fun validate(offer: OfferDefinition): List<String> {
        val errors = mutableListOf<String>()
        errors += offer.validationErrors()
        if (offer.priceKes > 1_000_000) errors += "Check the unusually high offer price"
        if (offer.validityLabel.isBlank()) errors += "Validity is required"
        val firstCode = offer.initialUssdTemplate.trim()
        if (!firstCode.startsWith("*")) errors += "Initial USSD must begin with *"
        if (!firstCode.endsWith("#")) errors += "Initial USSD must end with #"
        // Because of the trim above, only line breaks inside the code are reported here.
        if (firstCode.any { it == '\n' || it == '\r' }) errors += "USSD code cannot contain line breaks"
        if (offer.mode == OfferMode.SIMPLE && offer.steps.isNotEmpty()) errors += "Simple mode cannot contain menu steps"
        if (offer.mode == OfferMode.ADVANCED && offer.steps.size > 30) errors += "Maximum 30 steps per offer"
        offer.steps.forEachIndexed { index, step ->
            if (step.expectedPrompt.length > 300) errors += "Step ${index + 1}: prompt is too long"
            if (step.responseTemplate.length > 200) errors += "Step ${index + 1}: reply is too long"
        }

        // The initial USSD code and every step reply are checked for unsupported placeholders.
        val fields = listOf(firstCode) + offer.steps.map { it.responseTemplate }
        // Index 1 is the initial code and step replies start at 2, so for example {amount} in the
        // first step reply is reported as Template 2, while {pin} passes as PIN.
        fields.forEachIndexed { fieldIndex, value ->
            placeholder.findAll(value).forEach { match ->
                val key = match.value.removePrefix("{").removeSuffix("}").uppercase()
                if (key !in allowed) errors += "Template ${fieldIndex + 1}: unsupported placeholder ${match.value}"
            }
        }
        // Removes repeated messages, such as one unsupported placeholder that appears twice in the
        // same field.
        return errors.distinct()
    }
}
