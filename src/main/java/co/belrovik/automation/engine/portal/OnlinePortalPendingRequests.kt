/*
 * Long-polls the portal's device command endpoint with the stored token and turns each returned
 * command into a RemoteRequest with a display title and multi-line details. The token is read
 * under the lock, but the request runs outside it. A second token read after the response discards
 * the results if the phone was unlinked or re-paired meanwhile. Details are filled in from the
 * matching transaction in the local execution queue.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun OnlinePortal.pendingRequests(
    balanceOnly: Boolean,
    executionsOnly: Boolean,
    context: Context,
): List<OnlinePortal.RemoteRequest> = withContext(Dispatchers.IO) {
    // No stored token means the phone is not paired, so nothing is fetched and an empty list is
    // returned.
    val startToken = lock.withLock { loadToken(context) } ?: return@withContext emptyList()
    val path =
        when {
            // balanceOnly takes precedence when both flags are true.
            balanceOnly -> "/api/device/commands?executions=1&balance=1&wait=1"
            executionsOnly -> "/api/device/commands?executions=1&wait=1"
            else -> "/api/device/commands?wait=1"
        }
    val commands = request(path, "GET", null, startToken).getJSONArray("commands")
    // The phone may have been unlinked or re-paired while waiting for commands.
    if (lock.withLock { loadToken(context) } != startToken) return@withContext emptyList()
    buildList {
        for (index in 0 until commands.length()) {
            val item = commands.getJSONObject(index)
            val payload = item.getJSONObject("payload")
            val kind = item.getString("kind")
            val execution = ExecutionQueueRegistry.get(context)
            val transaction = execution.transaction(payload.optString("transaction"))
            val details =
                buildList {
                    // Blank entries are filtered out below, so an absent label adds no empty line.
                    add(payload.optString("label"))
                    (payload.optString("recipient").ifBlank { transaction?.recipient.orEmpty() })
                        .takeIf { it.isNotBlank() }?.let { add(it) }
                    transaction?.let { add(it.id) }
                    if (kind == "manual" || kind == "shop") {
                        // The SIM index is shown one-based, so payload sim 0 becomes "SIM 1"; a
                        // missing sim also gives "SIM 1".
                        add("SIM ${payload.optInt("sim") + 1}")
                    }
                }.filter { it.isNotBlank() }.joinToString("\n")
            add(
                OnlinePortal.RemoteRequest(
                    item.getString("id"),
                    when (kind) {
                        "manual" -> "Quick Dial"
                        "shop" -> "Customer order"
                        "retry" -> "Retry transaction"
                        "alternate" -> "Use another number"
                        "delete" -> "Delete from history"
                        "balance" -> "Refresh airtime"
                        else -> "Unknown request"
                    },
                    details,
                    kind,
                ),
            )
        }
    }
}
