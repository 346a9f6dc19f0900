/*
 * Turns an offer, a recipient and a SIM slot into either a Ready execution plan or a Rejected list
 * of messages. It normalizes the dial template, validates the offer and normalizes the recipient
 * to a 0-prefixed local number. It then picks the replies to send: an enabled saved signature, the
 * offer's own steps, or segments split from a compound dial code. resolve substitutes the
 * recipient and appends to the shared error list, so every problem found along the way ends up in
 * the rejection.
 */
package co.belrovik.automation.engine.execution

import co.belrovik.automation.engine.offers.OfferDefinition
import co.belrovik.automation.engine.offers.OfferMode
import co.belrovik.automation.engine.offers.OfferSequenceValidator
import co.belrovik.automation.engine.offers.UssdDialTemplate
import java.util.Locale

object OfferExecutionPreparer {
    /**
     * Placeholder names are uppercased before this lookup, and each resolves to the recipient; any
     * other {NAME} is reported as an error.
     */
    private val supported = setOf("PHONE", "RECIPIENT", "NUMBER", "PN")
    private val placeholder = Regex("""\{([A-Za-z_][A-Za-z_0-9]*)\}""")
    /**
     * Catches any braces left over after substitution, including names the placeholder pattern
     * skips, such as {1}.
     */
    private val unresolved = Regex("""\{[^{}]*\}""")

    fun prepare(
        offer: OfferDefinition,
        recipientInput: String,
        simSlot: Int,
        learning: Boolean = false,
        useSavedSignature: Boolean = true,
        requireExactSignature: Boolean = false
    ): PreparationResult {
        // Only validation sees "{PN}" rewritten to "{RECIPIENT}"; later steps read the unmodified
        // offer.
        val validatedOffer = offer.copy(
            initialUssdTemplate = UssdDialTemplate.native(offer.initialUssdTemplate),
            steps = offer.steps.map { it.copy(responseTemplate = it.responseTemplate.replace("{PN}", "{RECIPIENT}", ignoreCase = true)) }
        )
        val errors = mutableListOf<String>()
        errors += OfferSequenceValidator.validate(validatedOffer)
        if (!offer.active) errors += "Offer is inactive"
        if (simSlot !in 0..1) errors += "Choose SIM slot 0 or 1"
        val recipient = recipientInput.trim().replace(" ", "")
        if (!Regex("""^(?:0[17][0-9]{8}|254[17][0-9]{8}|\+254[17][0-9]{8})$""").matches(recipient)) errors += "Recipient must be a valid Kenyan mobile number"
        // For example "+254712345678" becomes "0712345678". This still runs for a rejected number,
        // but the error already recorded forces rejection.
        val normalized = when { recipient.startsWith("+254") -> "0" + recipient.drop(4); recipient.startsWith("254") -> "0" + recipient.drop(3); else -> recipient }

        val configuredCode = resolve(normalized, errors, UssdDialTemplate.native(offer.initialUssdTemplate))
        val hasCatalogSignature = offer.steps.isNotEmpty() && offer.source in setOf("ONLINE_SIGNATURE", "BUNDLED_SIGNATURE")
        // Matches codes like "*544*1*0712345678#": a service code, then one or more star segments
        // of digits, '+' or a lone '#'.
        val compoundCompatible = Regex("""^\*[0-9]+(?:\*(?:[0-9+]+|#))+\#$""").matches(configuredCode)
        val encodedSequence = if (offer.mode == OfferMode.ADVANCED && compoundCompatible)
            // "*544*1*0712345678#" splits to ["544","1","0712345678"]; the first entry is the
            // service code and the rest are replies.
            configuredCode.removePrefix("*").removeSuffix("#").split('*') else emptyList()
        // The compound code covers the whole route only when every step reply matches its encoded segment.
        val catalogRouteIsCompound = encodedSequence.isNotEmpty() &&
            offer.steps.size == encodedSequence.size - 1 &&
            offer.steps.indices.all { i ->
                resolve(normalized, errors, offer.steps[i].responseTemplate) == encodedSequence[i + 1]
            }
        // A catalog signature that disagrees with the compound code drops the route, so the
        // configured code is dialed unchanged.
        val contradictsCatalogAnswers = hasCatalogSignature && !catalogRouteIsCompound
        val routeSteps = if (contradictsCatalogAnswers) emptyList() else encodedSequence
        val trustedConfiguredPath = hasCatalogSignature && offer.mode == OfferMode.ADVANCED
        // With a route, only the service code is dialed, for example "*544#".
        val safeInitialCode = if (routeSteps.isEmpty()) configuredCode else "*" + routeSteps.first() + "#"
        val saved = if (offer.mode == OfferMode.ADVANCED && !learning && useSavedSignature) LearnedSignatureStore.load(offer.id) else null

        // True only when the saved template normalizes to the offer's template; a null template
        // gives false.
        val savedRoute = saved?.dialTemplate?.let { UssdDialTemplate.native(it) == UssdDialTemplate.native(offer.initialUssdTemplate) } == true
        val savedMatchesRequired = when {
            // In relaxed mode, offers not sourced from AGENT_CONFIGURED also accept a saved
            // signature with no recorded template.
            !requireExactSignature && offer.source != "AGENT_CONFIGURED" -> saved?.dialTemplate == null || savedRoute
            else -> savedRoute
        }
        val signature = saved?.takeIf { it.enabled && it.steps.isNotEmpty() && savedMatchesRequired }
        if (signature != null || routeSteps.isNotEmpty()) errors.remove("Advanced mode needs steps")

        // Priority: saved signature, then the offer's steps (ADVANCED only), then route replies
        // with empty prompts.
        val prepared = when {
            signature != null -> signature.steps.map { PreparedUssdStep(it.prompt, resolve(normalized, errors, it.reply)) }
            offer.mode == OfferMode.ADVANCED && offer.steps.isNotEmpty() -> offer.steps.map { PreparedUssdStep(it.expectedPrompt, resolve(normalized, errors, it.responseTemplate)) }
            routeSteps.isNotEmpty() -> routeSteps.drop(1).map { PreparedUssdStep("", it) }
            else -> emptyList()
        }
        // distinct collapses repeats, such as the same unresolved message from several templates.
        if (errors.isNotEmpty()) return PreparationResult.Rejected(errors.distinct())
        return PreparationResult.Ready(PreparedOfferExecution(offer.id, offer.name, normalized, simSlot, safeInitialCode, offer.mode, prepared.toList(), System.currentTimeMillis(), signature != null || trustedConfiguredPath))
    }

    private fun resolve(normalized: String, errors: MutableList<String>, template: String): String {
        // A template that is only "pn" (any case, surrounding spaces ignored) becomes the
        // recipient.
        if (template.trim().equals("pn", ignoreCase = true)) return normalized
        var resolved = placeholder.replace(template) { match ->
            val name = match.groupValues[1].uppercase(Locale.ROOT)
            // The unsupported token stays in the text, so the unresolved check below also fires.
            if (name in supported) normalized else { errors += "Unsupported or sensitive placeholder: ${match.value}"; match.value }
        }
        // For example "*544*PN#" becomes "*544*0712345678#".
        resolved = resolved.replace(Regex("""(?i)(?<=\*)PN(?=\*|#)"""), normalized)
        // A bare `n` bounded by `*` and `*`/`#` stands for the recipient; replace it,
        // then fail if an unresolved recipient placeholder remains.
        resolved = resolved.replace(Regex("""(?<=\*)n(?=\*|#)"""), normalized)
        if (unresolved.containsMatchIn(resolved)) errors += "Unresolved placeholder in sequence"
        if (Regex("""(?<=\*)n(?=\*|#)""").containsMatchIn(resolved)) errors += "Unresolved recipient placeholder"
        return resolved
    }
}
