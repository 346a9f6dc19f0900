/*
 * Turns raw carrier response text into a SUCCEEDED, FAILED or UNKNOWN status with evidence text,
 * using fixed lowercase regex patterns. rejection names the kind of refusal and also feeds
 * classify. Only matches that agree decide an outcome; anything mixed or unmatched stays UNKNOWN.
 */
package co.belrovik.automation.engine.execution

object CarrierResultClassifier {
    enum class Rejection {
        ALREADY_RECOMMENDED,
        OFFER_UNAVAILABLE,
        OTHER_FAILURE,
    }

    data class Classified(
        val status: TransactionStatus,
        val evidence: String,
    )

    /**
     * Collapsing whitespace runs to single spaces lets multi-word patterns match across line
     * breaks. Checks run in order, so text matching both "already recommended" and a network error
     * reports ALREADY_RECOMMENDED.
     */
    fun rejection(raw: String): Rejection? {
        val text = raw.lowercase().replace(whitespace, " ")
        return when {
            alreadyRecommended.containsMatchIn(text) -> Rejection.ALREADY_RECOMMENDED
            offerUnavailable.containsMatchIn(text) -> Rejection.OFFER_UNAVAILABLE
            otherFailure.containsMatchIn(text) -> Rejection.OTHER_FAILURE
            else -> null
        }
    }

    /**
     * The pattern is case-insensitive and multiline, so the greeting must start its own line
     * (after optional horizontal spaces). Only the matched acknowledgment, with its spacing
     * collapsed, goes into the evidence.
     */
    internal fun safaricomAcceptance(raw: String): Classified? {
        val acknowledgment = acceptance.find(raw.take(4000))
            ?.value
            ?.trim()
            ?.replace(whitespace, " ")
            ?: return null
        return Classified(
            status = TransactionStatus.SUCCEEDED,
            evidence = "Carrier accepted request: $acknowledgment",
        )
    }

    fun classify(raw: String): Classified {
        val text = raw.trim().take(4000)
        // Blank input gives UNKNOWN rather than FAILED, because no rejection was seen.
        if (text.isBlank()) {
            return Classified(TransactionStatus.UNKNOWN, "Empty carrier response; outcome unconfirmed")
        }
        val normalized = text.lowercase()
        // The acceptance check gets the original-case text and wins over every later rule, even if
        // a rejection phrase follows.
        safaricomAcceptance(text)?.let { return it }
        // Because . doesn't match a newline, "recommendation for" and "submitted successfully"
        // must be on the same line.
        if (recommendationAccepted.containsMatchIn(normalized)) {
            return Classified(
                TransactionStatus.SUCCEEDED,
                "Recommendation submitted successfully (delivery not independently verified): $text",
            )
        }
        val confirmed = purchaseConfirmations.any { it.containsMatchIn(normalized) }
        // Only rejection collapses whitespace, so the two purchase lists see the lowercased text
        // with its original spacing.
        val rejected = rejection(text) != null || purchaseRejections.any { it.containsMatchIn(normalized) }
        // Example: "Insufficient airtime" is rejected but not confirmed, giving FAILED.
        // "Successfully purchased… transaction failed" matches both lists and gives UNKNOWN, as
        // does text matching neither.
        return when {
            confirmed && !rejected -> Classified(TransactionStatus.SUCCEEDED, "Carrier confirmation: $text")
            rejected && !confirmed -> Classified(TransactionStatus.FAILED, "Carrier rejection: $text")
            else -> Classified(TransactionStatus.UNKNOWN, "Carrier response requires verification: $text")
        }
    }

    private val alreadyRecommended = Regex(
        "\\b(?:already (?:been |was )?recommended|(?:has|had) already been recommended)\\b",
    )
    private val offerUnavailable = Regex(
        "\\b(?:this |the )?(?:offer|bundle|plan) (?:is |was )?(?:currently |temporarily )?" +
            "(?:unavailable|not available|no longer available)\\b",
    )
    private val otherFailure = Regex(
        "\\b(?:call|request) (?:was )?not sent\\b" +
            "|\\bconnection (?:problem|error|failed)\\b" +
            "|\\bnetwork (?:problem|error|failure|failed|unavailable)\\b" +
            "|\\b(?:unable|failed) to connect\\b" +
            "|\\binvalid (?:mmi(?: code)?|ussd(?: code)?)\\b" +
            "|\\bussd (?:session )?(?:cancelled|canceled|terminated|failed)\\b" +
            "|\\bno active (?:ussd )?(?:session|menu)\\b" +
            "|\\b(?:purchase|transaction|request) (?:has )?failed\\b" +
            "|\\bservice (?:is )?unavailable\\b",
    )
    private val recommendationAccepted =
        Regex("\\brecommendation for .+ submitted successfully\\b")
    private val purchaseConfirmations = listOf(
        Regex("\\bsuccessfully purchased\\b"),
        Regex("\\bpurchase (?:was |is )?successful\\b"),
        Regex("\\bbundle (?:has been |was )?successfully (?:purchased|activated)\\b"),
        Regex("\\bsuccessfully (?:bought|activated)\\b"),
    )
    private val purchaseRejections = listOf(
        Regex("\\binsufficient (?:airtime|balance|funds)\\b"),
        Regex("\\btransaction (?:has )?failed\\b"),
        Regex("\\bpurchase (?:has )?failed\\b"),
        Regex("\\brequest (?:was |has been )?rejected\\b"),
        Regex("\\bnot eligible\\b"),
        Regex("\\binvalid (?:choice|option|selection)\\b"),
        Regex("\\bservice (?:is )?unavailable\\b"),
    )
    private val whitespace = Regex("\\s+")
    private val acceptance = Regex(
        "(?im)^\\h*thank\\s+you\\s+for\\s+choosing\\s+safaricom[.!]\\s*" +
            "kindly\\s+wait\\s+as\\s+we\\s+process\\s+your\\s+requests?\\b[.!]?",
    )
}
