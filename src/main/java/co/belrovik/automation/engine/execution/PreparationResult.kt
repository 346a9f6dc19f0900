/*
 * The outcome of preparing an offer execution: a ready snapshot or rejection errors.
 */
package co.belrovik.automation.engine.execution

sealed class PreparationResult {
    data class Ready(val snapshot: PreparedOfferExecution) : PreparationResult()
    data class Rejected(val errors: List<String>) : PreparationResult()
}
