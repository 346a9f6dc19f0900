package co.belrovik.automation.engine.execution

/** Where a [Transaction] stands: waiting, dialing, or one of its settled outcomes. */
enum class TransactionStatus {
    QUEUED,
    EXECUTING,
    SUCCEEDED,
    FAILED,
    TIMED_OUT,
    UNKNOWN,
    CANCELLED,
}
