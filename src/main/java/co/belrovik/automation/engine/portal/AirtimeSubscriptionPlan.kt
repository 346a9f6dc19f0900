/*
 * Lists fixed airtime plans with their KES price, where each entry grants either unlimited days or
 * a count of transaction-execution tokens.
 */
package co.belrovik.automation.engine.portal

enum class AirtimeSubscriptionPlan(
    val title: String,
    val description: String,
    val amountKes: Int,
    val days: Long,
    val tokens: Long = 0,
) {
    DAY("Daily", "Unlimited for 24 hours", 20, 1),
    THREE_DAYS("3 days", "Unlimited for 3 days", 50, 3),
    WEEK("1 week", "Unlimited for 7 days", 130, 7),
    MONTH("1 month", "Unlimited for 30 days", 400, 30),
    /**
     * Token plans pass zero days, while the day plans above leave tokens at its default of zero.
     */
    TOKENS_600("600 tokens", "600 transaction executions", 60, 0, 600),
    TOKENS_1500("1,500 tokens", "1,500 transaction executions", 140, 0, 1500),
}
