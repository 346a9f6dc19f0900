package co.belrovik.automation.engine.execution

import java.util.UUID

/** One offer transaction for [recipient] on SIM [simSlot] and its current [status]. */
data class Transaction(
    val id: String = UUID.randomUUID().toString(),
    val offerId: String,
    val recipient: String,
    val simSlot: Int,
    val createdAt: Long = System.currentTimeMillis(),
    val status: TransactionStatus = TransactionStatus.QUEUED,
    val result: String? = null,
    val customerName: String? = null,
    val recoveryNote: String? = null,
    val retriedFrom: String? = null,
    val portalRetryRequests: Set<String> = emptySet(),
    val originalRecipient: String? = null,
    val operatorRetry: Boolean = false,
    val finishedAt: Long? = null,
    val stateChangedAt: Long? = null,
    val automaticFallbackAllowed: Boolean = false,
    val deferredDialRetryCount: Int = 0,
    val waitingForSubscription: Boolean = false,
    val operatorDial: Boolean = false,
)
