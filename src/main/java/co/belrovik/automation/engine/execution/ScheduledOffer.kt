package co.belrovik.automation.engine.execution

/** A scheduled send of [offerId] to [phone] at [due]; repeats when [daily] is set. */
data class ScheduledOffer(
    val id: String,
    val offerId: String,
    val phone: String,
    val slot: Int,
    val due: Long,
    val daily: Boolean,
    val active: Boolean = true,
    val note: String = "",
    val parentId: String = "",
    val parentState: String = "FAILED",
    val parentChanged: Long = -1L
) {
    /**
     * A set parentId wins; "failed-retry:abc" gives "abc"; otherwise id "a" due 500 gives
     * "scheduled-a-500", distinct per due time.
     */
    val transactionId: String
        get() = when {
            parentId.isNotBlank() -> parentId
            id.startsWith("failed-retry:") -> id.removePrefix("failed-retry:")
            else -> "scheduled-$id-$due"
        }
}
