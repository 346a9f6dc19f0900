package co.belrovik.automation.engine.offers

/**
 * Converts a standalone *-delimited recipient segment of a trimmed USSD template to the `n` sentinel.
 */
object UssdDialTemplate {
    /**
     * Matches only a whole segment between * and * or #, e.g. "*180*{phone}#" becomes "*180*n#".
     */
    private val recipientSegment = Regex("""(?i)(?<=\*)(?:n|pn|\{(?:PN|PHONE|RECIPIENT|NUMBER)\}|\{\{PN\}\})(?=\*|#)""")
    fun native(value: String): String = value.trim().replace(recipientSegment, "n")
}
