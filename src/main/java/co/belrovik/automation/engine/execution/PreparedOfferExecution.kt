package co.belrovik.automation.engine.execution

import co.belrovik.automation.engine.offers.OfferMode

/** Snapshot of an offer execution prepared for an executor. */
data class PreparedOfferExecution(
    val offerId: String,
    val offerName: String,
    val recipient: String,
    val simSlot: Int,
    val initialCode: String,
    val mode: OfferMode,
    val steps: List<PreparedUssdStep>,
    val preparedAt: Long,
    val strictSignature: Boolean = false,
)
