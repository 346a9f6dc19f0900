/*
 * Persists execution entries as one JSON document in app-private storage, each pairing a
 * transaction record with the prepared offer snapshot it ran from, along with sets of acknowledged
 * and hidden transaction IDs. save validates the whole list, serializes it and replaces the
 * previous file. recover parses it back, turns any entry left mid-execution into UNKNOWN, and
 * reports which unresolved entries still need acknowledgment. Both methods lock the instance, and
 * recover calls save itself when it converted an executing entry, so the converted state is on
 * disk before the result is used.
 */
package co.belrovik.automation.engine.execution

import android.content.Context
import android.util.AtomicFile
import co.belrovik.automation.engine.offers.OfferMode
import java.io.File
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

class ExecutionJournal(context: Context) {
    /**
     * AtomicFile only replaces the journal when finishWrite succeeds, so a reader sees either the
     * old contents or the new ones.
     */
    private val file = AtomicFile(File(context.filesDir, "bingwa_execution_journal.json"))

    @Synchronized
    fun save(
        entries: List<Entry>,
        acknowledgedIds: Set<String> = emptySet(),
        hiddenIds: Set<String> = emptySet(),
    ) {
        // Duplicate IDs are rejected before anything is written, because recover also refuses
        // duplicates and could not load such a file.
        require(entries.map { it.transaction.id }.distinct().size == entries.size) { "Duplicate transaction IDs" }
        val root = JSONObject().put("schema", 1)
        val acknowledged = JSONArray()
        // Sorting gives the same array for the same set, whatever the set's iteration order.
        acknowledgedIds.sorted().forEach(acknowledged::put)
        root.put("acknowledgedIds", acknowledged)
        val hidden = JSONArray()
        hiddenIds.sorted().forEach(hidden::put)
        root.put("hiddenIds", hidden)
        val rows = JSONArray()
        entries.forEach { entry ->
            val t = entry.transaction
            val s = entry.snapshot
            require(t.id.isNotBlank())
            // recover rebuilds both the transaction and the snapshot from one row's shared
            // offerId, recipient and simSlot fields, so a mismatch here could not be read back as
            // saved.
            require(t.offerId == s.offerId && t.recipient == s.recipient && t.simSlot == s.simSlot) {
                "Transaction/snapshot mismatch"
            }
            val steps = JSONArray()
            s.steps.forEach { steps.put(JSONObject().put("prompt", it.expectedPrompt).put("reply", it.reply)) }
            rows.put(JSONObject()
                .put("id", t.id).put("offerId", t.offerId).put("recipient", t.recipient)
                .put("customerName", t.customerName ?: JSONObject.NULL)
                .put("recoveryNote", t.recoveryNote ?: JSONObject.NULL)
                .put("retriedFrom", t.retriedFrom ?: JSONObject.NULL)
                .put("originalRecipient", t.originalRecipient ?: JSONObject.NULL)
                .put("operatorRetry", t.operatorRetry)
                .put("deferredDialRetryCount", t.deferredDialRetryCount)
                .put("waitingForSubscription", t.waitingForSubscription)
                .put("finishedAt", t.finishedAt ?: JSONObject.NULL)
                .put("stateChangedAt", t.stateChangedAt ?: JSONObject.NULL)
                .put("automaticFallbackAllowed", t.automaticFallbackAllowed)
                .put("portalRetryRequests", JSONArray(t.portalRetryRequests.toList()))
                .put("simSlot", t.simSlot).put("createdAt", t.createdAt).put("status", t.status.name)
                .put("result", t.result ?: JSONObject.NULL)
                .put("offerName", s.offerName).put("initialCode", s.initialCode)
                .put("strictSignature", s.strictSignature)
                .put("mode", s.mode.name).put("preparedAt", s.preparedAt)
                .put("steps", steps))
        }
        root.put("entries", rows)
        // The size is measured in UTF-8 bytes, the same unit recover checks against the limit.
        val payload = root.toString().toByteArray(Charsets.UTF_8)
        // Reject oversized payloads instead of truncating the journal.
        if (payload.size > MAX_JOURNAL_BYTES) throw IllegalArgumentException("Journal size limit exceeded")
        val output = file.startWrite()
        // failWrite discards the partial output before the error is rethrown, leaving the previous
        // journal in place.
        try { output.write(payload); file.finishWrite(output) } catch (error: Exception) {
            file.failWrite(output); throw error
        }
    }

    @Synchronized
    fun recover(): Recovery {
        // A missing file means nothing has been journaled yet, so there are no entries and nothing
        // is blocked.
        if (!file.baseFile.exists()) return Recovery(emptyList(), emptyList())
        val raw = file.openRead().use(InputStream::readBytes)
        if (raw.size > MAX_JOURNAL_BYTES) throw IllegalArgumentException("Journal too large")
        val root = JSONObject(String(raw, Charsets.UTF_8))
        // Any schema other than 1 aborts recovery with an exception.
        require(root.getInt("schema") == 1) { "Unsupported journal schema" }
        val array = root.getJSONArray("entries")
        val entries = mutableListOf<Entry>()
        // Files without acknowledgedIds or hiddenIds load these as empty sets.
        val acknowledgedArray = root.optJSONArray("acknowledgedIds") ?: JSONArray()
        val acknowledgedIds = (0 until acknowledgedArray.length()).map(acknowledgedArray::getString).toSet()
        val hiddenArray = root.optJSONArray("hiddenIds") ?: JSONArray()
        val hiddenIds = (0 until hiddenArray.length()).map(hiddenArray::getString).toSet()
        val seen = mutableSetOf<String>()
        for (i in 0 until array.length()) {
            val row = array.getJSONObject(i)
            val id = row.getString("id")
            require(id.isNotBlank() && seen.add(id)) { "Duplicate or empty transaction ID" }
            val oldStatus = TransactionStatus.valueOf(row.getString("status"))
            // A row still EXECUTING means the process stopped before an outcome was recorded, so
            // it becomes UNKNOWN and its stored result is replaced with a fixed explanation.
            val status =
                if (oldStatus == TransactionStatus.EXECUTING) TransactionStatus.UNKNOWN else oldStatus
            val result = if (oldStatus == TransactionStatus.EXECUTING) "App restarted during execution; outcome unconfirmed" else row.optString("result").takeIf { it.isNotEmpty() && it != "null" }
            val transaction = Transaction(
                row.getString("id"), row.getString("offerId"), row.getString("recipient"), row.getInt("simSlot"), row.getLong("createdAt"),
                status, result, row.optString("customerName").takeIf { it.isNotBlank() && it != "null" },
                row.optString("recoveryNote").takeIf { it.isNotBlank() && it != "null" },
                row.optString("retriedFrom").takeIf { it.isNotBlank() && it != "null" },
                row.optJSONArray("portalRetryRequests")?.let { requests ->
                    (0 until requests.length()).map(requests::getString).toSet()
                }.orEmpty(),
                row.optString("originalRecipient").takeIf { it.isNotBlank() && it != "null" }, row.optBoolean("operatorRetry", false),
                finishedAt = row.optLong("finishedAt", 0L).takeIf { it > 0L }
                    ?: if (oldStatus == TransactionStatus.EXECUTING) System.currentTimeMillis() else null,
                stateChangedAt = row.optLong("stateChangedAt", 0L).takeIf { it > 0L }
                    ?: row.optLong("finishedAt", 0L).takeIf { it > 0L }
                    ?: if (oldStatus == TransactionStatus.EXECUTING) System.currentTimeMillis() else row.optLong("createdAt"),
                automaticFallbackAllowed = row.optBoolean("automaticFallbackAllowed", false),
                deferredDialRetryCount = row.optInt("deferredDialRetryCount", 0).coerceIn(0, 3),
                waitingForSubscription = row.optBoolean("waitingForSubscription", false),
            )
            val stepArray = row.getJSONArray("steps")
            val steps = (0 until stepArray.length()).map { j -> stepArray.getJSONObject(j).let { PreparedUssdStep(it.getString("prompt"), it.getString("reply")) } }
            val snapshot = PreparedOfferExecution(row.getString("offerId"), row.getString("offerName"), row.getString("recipient"), row.getInt("simSlot"), row.getString("initialCode"), OfferMode.valueOf(row.getString("mode")), steps, row.getLong("preparedAt"), row.optBoolean("strictSignature"))
            entries.add(Entry(transaction, snapshot))
        }
        // Blocked IDs are UNKNOWN or TIMED_OUT entries that have not been acknowledged; this
        // includes any just converted from EXECUTING unless its ID was acknowledged earlier.
        val blocked = entries
            .filter {
                it.transaction.status in setOf(TransactionStatus.UNKNOWN, TransactionStatus.TIMED_OUT) &&
                    it.transaction.id !in acknowledgedIds
            }
            .map { it.transaction.id }
        // save runs under the same monitor, which is reentrant, and writes the converted rows back
        // as UNKNOWN; it is triggered by the result text, which converted entries keep, so they
        // also cause a rewrite on later recoveries.
        return Recovery(entries, blocked, acknowledgedIds.toList(), hiddenIds.toList()).also {
            if (entries.any { it.transaction.result == "App restarted during execution; outcome unconfirmed" }) save(entries, acknowledgedIds, hiddenIds)
        }
    }

    data class Entry(val transaction: Transaction, val snapshot: PreparedOfferExecution)
    /**
     * The acknowledged and hidden lists return the loaded sets so the caller can pass them back to
     * save.
     */
    data class Recovery(
        val entries: List<Entry>,
        val blockedTransactionIds: List<String>,
        val acknowledgedTransactionIds: List<String> = emptyList(),
        val hiddenTransactionIds: List<String> = emptyList(),
    )

    private companion object {
        /**
         * A 64 MiB cap applies both to payloads being written and to files being read back.
         */
        const val MAX_JOURNAL_BYTES = 64 * 1024 * 1024
    }
}
