/*
 * Derives receipt ids and award references from purchase identifiers, and recognises confirmed
 * responses by their fixed prefixes.
 */
package co.belrovik.automation.engine.execution

object PurchaseOutcome {
    private val autoReceipt = Regex("(?:portal-)?(?:auto-)?mpesa-([0-9a-f]{64})(?:-retry-[0-9a-f-]+)?")
    private val manualId = Regex("(?:portal-)?[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}", RegexOption.IGNORE_CASE)

    fun receiptId(id: String): String? = autoReceipt.matchEntire(id)?.groupValues?.get(1)

    /**
     * A receipt id takes precedence; otherwise a UUID-shaped id, optionally with a portal- prefix,
     * becomes "manual:" plus the id lowercased and stripped of that prefix.
     */
    fun awardReference(id: String): String? = receiptId(id)
        ?: manualId.matches(id).takeIf { it }?.let {
            "manual:${id.removePrefix("portal-").lowercase()}"
        }
    fun isConfirmed(response: String?): Boolean =
        response?.startsWith("Carrier confirmation: ") == true ||
            response?.startsWith("Recommendation submitted successfully (delivery not independently verified): ") == true
}
