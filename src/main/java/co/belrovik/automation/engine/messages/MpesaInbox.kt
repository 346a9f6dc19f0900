/*
 * Stores M-PESA SMS messages in a local SQLite database, keyed by a SHA-256 identity, and keeps
 * per-message shop routing states and order payment reservations alongside them. Messages enter
 * through record, either directly or through scan of the phone's SMS inbox. When shop routing is
 * activated and the body looks like a merchant receipt, record opens a shop route in the same
 * transaction. Later calls move a message through queueing (execution_id), shop states and hiding.
 * The SHOP_AVAILABLE and SHOP_PURGEABLE subqueries decide which messages automation may claim and
 * which may be physically removed, and the companion regexes parse receipt codes, amounts, senders
 * and reversals from message text.
 */
package co.belrovik.automation.engine.messages

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.Telephony
import android.util.Log
import java.security.MessageDigest
import java.util.Locale

/**
 * SQLite-backed store of the M-PESA messages received on this phone, together with the routing
 * state and order reservations used for website shop payments.
 */
class MpesaInbox(private val context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    "bingwa_mpesa_inbox.db",
    null,
    4
) {
    /**
     * Builds the version-4 schema directly, so it must produce the same tables that onUpgrade
     * produces. messages.id holds the messageId hash, hidden marks soft-deleted rows, and
     * execution_id marks a message claimed by a queued transaction.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE messages (id TEXT PRIMARY KEY, body TEXT NOT NULL, received_at INTEGER NOT NULL, hidden INTEGER NOT NULL DEFAULT 0, execution_id TEXT, automation_reason TEXT)")
        createShopTables(db)
        createShopReservationTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each block applies the changes made since its version, so a version-1 database runs all
        // three.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE messages ADD COLUMN automation_reason TEXT")
        }
        // createShopTables already includes reservations_enabled, so the ALTER runs only for
        // version 3, where shop_sms_config exists without that column. Example: oldVersion 2
        // creates both shop tables and then the reservation table; oldVersion 3 alters the config
        // table and then creates the reservation table.
        if (oldVersion < 3) {
            createShopTables(db)
        } else if (oldVersion < 4) {
            db.execSQL("ALTER TABLE shop_sms_config ADD COLUMN reservations_enabled INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 4) {
            createShopReservationTable(db)
        }
    }

    private fun createShopTables(db: SQLiteDatabase) {
        // CHECK(id = 1) limits the config to a single row, which every config query addresses as
        // id 1.
        db.execSQL("CREATE TABLE shop_sms_config (id INTEGER PRIMARY KEY CHECK(id = 1), activated_at INTEGER NOT NULL, reservations_enabled INTEGER NOT NULL DEFAULT 0)")
        // One route per message; the state index serves the lookups that filter routes by state.
        db.execSQL("CREATE TABLE shop_sms_routes (message_id TEXT PRIMARY KEY, state TEXT NOT NULL)")
        db.execSQL("CREATE INDEX shop_sms_routes_state ON shop_sms_routes(state)")
    }

    private fun createShopReservationTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE shop_order_reservations (order_id TEXT PRIMARY KEY, payment_phone TEXT NOT NULL, amount_minor INTEGER NOT NULL, from_at INTEGER NOT NULL, until_at INTEGER NOT NULL)")
        // The index column order follows hasShopReservation: equality on phone and amount, then
        // the two time bounds.
        db.execSQL("CREATE INDEX shop_order_reservations_payment ON shop_order_reservations(payment_phone, amount_minor, from_at, until_at)")
    }

    /**
     * Returns null until shop routing has been activated. It takes a database argument so callers
     * already inside a transaction read through that same connection.
     */
    internal fun shopConfig(db: SQLiteDatabase = readableDatabase): ShopSmsRouting.Config? =
        db.query(
            "shop_sms_config",
            arrayOf("activated_at", "reservations_enabled"),
            "id = ?",
            arrayOf("1"),
            null,
            null,
            null
        ).use {
            if (it.moveToFirst()) ShopSmsRouting.Config(it.getLong(0), it.getInt(1) != 0) else null
        }

    /**
     * CONFLICT_IGNORE makes activation repeatable. A second call keeps the first activated_at and
     * the stored reservations_enabled, and the returned config is the stored row, not the
     * argument. Only activatedAt is taken from the argument.
     */
    internal fun activateShop(config: ShopSmsRouting.Config): ShopSmsRouting.Config = writableDatabase.run {
        val values = ContentValues().apply {
            put("id", 1)
            put("activated_at", config.activatedAt)
        }
        insertWithOnConflict("shop_sms_config", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        checkNotNull(shopConfig(this))
    }

    /**
     * In one transaction this requires activation, prunes reservations whose until_at is before
     * pruneBefore, inserts the new ones and turns reservations_enabled on. If any check throws,
     * setTransactionSuccessful is skipped, so the prune and every insert roll back together.
     */
    internal fun saveShopReservations(reservations: List<ShopOrderReservations.Reservation>, pruneBefore: Long) {
        writableDatabase.run {
            beginTransaction()
            try {
                check(shopConfig(this) != null) { "Shop payment routing is not activated." }
                delete("shop_order_reservations", "until_at < ?", arrayOf(pruneBefore.toString()))
                for ((id, payment) in reservations) {
                    val values = ContentValues().apply {
                        put("order_id", id)
                        put("payment_phone", payment.paymentPhone)
                        put("amount_minor", payment.amountMinor)
                        put("from_at", payment.from)
                        put("until_at", payment.until)
                    }
                    val row = insertWithOnConflict(
                        "shop_order_reservations",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_IGNORE
                    )
                    // A negative row id means the order id is already stored. The stored row must
                    // then match every field, so resending an identical reservation passes, but
                    // changing the phone, amount or window of an existing order throws and rolls
                    // back the batch.
                    if (row < 0L) {
                        query(
                            "shop_order_reservations",
                            arrayOf("order_id"),
                            "order_id = ? AND payment_phone = ? AND amount_minor = ? AND from_at = ? AND until_at = ?",
                            arrayOf(
                                id,
                                payment.paymentPhone,
                                payment.amountMinor.toString(),
                                payment.from.toString(),
                                payment.until.toString()
                            ),
                            null,
                            null,
                            null,
                            "1"
                        ).use { cursor -> check(cursor.moveToFirst()) { "Stored shop reservation details changed." } }
                    }
                }
                // The flag is set only after every reservation has been stored, and inside the
                // same transaction.
                val config = ContentValues().apply { put("reservations_enabled", 1) }
                update("shop_sms_config", config, "id = ?", arrayOf("1"))
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Two windows match when they overlap with strict bounds: from_at < payment.until and until_at
     * > payment.from. Example: a stored window 100–200 against a payment window 200–260 gives 100
     * < 260 but not 200 > 200, so there is no match.
     */
    private fun hasShopReservation(db: SQLiteDatabase, payment: ShopOrderReservations.PaymentWindow): Boolean =
        db.query(
            "shop_order_reservations",
            arrayOf("order_id"),
            "payment_phone = ? AND amount_minor = ? AND from_at < ? AND until_at > ?",
            arrayOf(
                payment.paymentPhone,
                payment.amountMinor.toString(),
                payment.until.toString(),
                payment.from.toString(),
            ),
            null,
            null,
            null,
            "1"
        ).use { it.moveToFirst() }

    /** Stores the reason only on visible messages that are not yet queued. */
    internal fun saveAutomationReason(id: String, reason: String) {
        // A hidden, queued or missing message matches no row, and nothing is reported to the
        // caller.
        val values = ContentValues().apply { put("automation_reason", reason) }
        writableDatabase.update(
            "messages",
            values,
            "id = ? AND hidden = 0 AND execution_id IS NULL",
            arrayOf(id)
        )
    }

    /**
     * Returns visible, unqueued messages not held by a pending, matched or review route, received
     * in [from, until), newest first.
     */
    internal fun unlinkedPayments(from: Long, until: Long): List<RecentPaymentReceipt> = readableDatabase.query(
        "messages",
        arrayOf("id", "body", "received_at", "automation_reason"),
        "hidden = 0 AND execution_id IS NULL AND $SHOP_AVAILABLE AND received_at >= ? AND received_at < ?",
        arrayOf(from.toString(), until.toString()),
        null,
        null,
        "received_at DESC"
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                val body = cursor.getString(1)
                // Bodies without a receipt header are skipped.
                val reference = receipt.find(body) ?: continue
                // The continue inside the amount argument drops the row before
                // RecentPaymentReceipt is built, so reversals and bodies without an
                // incoming-payment phrase are left out.
                add(
                    RecentPaymentReceipt(
                        id = cursor.getString(0),
                        reference = reference.groupValues[1],
                        amount = incomingAmount(body) ?: continue,
                        receivedAt = cursor.getLong(2),
                        reason = cursor.getString(3),
                        sender = receiptSender(body),
                    )
                )
            }
        }
    }

    /**
     * Returns true only when a new row was inserted. A non-MPESA sender or a blank body returns
     * false without touching the database, and a repeat of the same messageId is ignored by
     * CONFLICT_IGNORE.
     */
    fun record(sender: String?, body: String, receivedAt: Long, sentAt: Long = receivedAt): Boolean {
        if (!isMpesaSender(sender) || body.isBlank()) return false
        // sentAt only affects the id of bodies without a receipt code, so scan must pass the same
        // sentAt for rescans to collapse onto existing rows.
        val id = messageId(body, sentAt)
        val row = ContentValues().apply {
            put("id", id)
            put("body", body)
            put("received_at", receivedAt)
        }
        val inserted = writableDatabase.run {
            beginTransaction()
            try {
                val inserted = insertWithOnConflict(
                    "messages",
                    null,
                    row,
                    SQLiteDatabase.CONFLICT_IGNORE
                ) >= 0L
                // Routes are created only for newly inserted rows, so a duplicate SMS cannot reset
                // a route that already exists.
                if (inserted) {
                    // The config only gates routing here; its fields are not read.
                    shopConfig(this)?.takeIf { isMerchantReceipt(body) }?.let { config ->
                        ShopSmsRouting.initialState(body, receivedAt, sentAt) {
                            // The reservation lookup runs on this transaction's connection.
                            hasShopReservation(this, it)
                        }?.let { state ->
                            val decision = ContentValues().apply {
                                put("message_id", id)
                                put("state", state)
                            }
                            // CONFLICT_IGNORE keeps any route already stored for this id.
                            insertWithOnConflict(
                                "shop_sms_routes",
                                null,
                                decision,
                                SQLiteDatabase.CONFLICT_IGNORE
                            )
                            // Every non-PENDING initial state gets the parser-failure reason, and
                            // retryShopParserReviews later selects rows on exactly that reason.
                            val reason = when (state) {
                                ShopSmsRouting.PENDING -> ShopSmsRouting.PENDING_REASON
                                else -> ShopSmsRouting.PARSER_FAILURE_REASON
                            }
                            val values = ContentValues().apply { put("automation_reason", reason) }
                            update("messages", values, "id = ?", arrayOf(id))
                        }
                    }
                }
                // The message row, its route and its reason are committed together.
                setTransactionSuccessful()
                inserted
            } finally {
                endTransaction()
            }
        }
        // Contact learning runs after the commit. A RuntimeException there is only logged and does
        // not change the return value, because the payment is already stored.
        if (inserted) {
            try {
                // Learns the client's contact from the new payment when the setting is enabled.
                if (PaymentProcessingSettings(context).learnContacts) {
                    // incoming's default resolver returns null for masked numbers, so only
                    // messages with a fully visible phone are remembered here.
                    incoming(body)?.let { ClientContacts.remember(context, it) }
                }
            } catch (error: RuntimeException) {
                Log.w("BingwaMessages", "Payment saved; contact lookup failed.")
            }
        }
        return inserted
    }

    /**
     * True for a visible, unqueued message not held by a pending, matched or review route. A
     * released_pending route does not block it, unlike in shopReserved.
     */
    fun canMatch(id: String): Boolean = readableDatabase.query(
        "messages",
        arrayOf("id"),
        "id = ? AND hidden = 0 AND execution_id IS NULL AND $SHOP_AVAILABLE",
        arrayOf(id),
        null,
        null,
        null,
        "1"
    ).use { it.moveToFirst() }

    /**
     * Runs the automatic matching again for one stored message and returns its row, or null once
     * the message is gone.
     */
    fun reprocess(id: String): MpesaMessage? {
        // The row is read again after automation, so the result reflects any queueing it did. A
        // message that is hidden or deleted by then yields null.
        val message = historyMessage(id) ?: return null
        MpesaAutomation.onLiveMessage(context, this, id, message.body)
        return historyMessage(id)
    }

    /** True while a shop route holds the message, including a pending release. */
    internal fun shopReserved(id: String): Boolean = readableDatabase.query(
        "shop_sms_routes",
        arrayOf("message_id"),
        "message_id = ? AND state IN ('pending','matched','review','released_pending')",
        arrayOf(id),
        null,
        null,
        null,
        "1"
    ).use { it.moveToFirst() }

    /**
     * Returns routed messages in the given state, oldest first with the id as a tie-break. The
     * limit is clamped to 1..100, so 0 reads 1 row and 500 reads 100. Hidden messages are not
     * filtered out here.
     */
    internal fun shopMessages(state: String, limit: Int): List<Pair<String, String>> = readableDatabase.rawQuery(
        """
            SELECT messages.id, messages.body FROM shop_sms_routes
            JOIN messages ON messages.id = shop_sms_routes.message_id
            WHERE shop_sms_routes.state = ?
            ORDER BY messages.received_at, messages.id LIMIT ?
        """.trimIndent(),
        arrayOf(state, limit.coerceIn(1, 100).toString())
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1))
        }
    }

    /** Re-check only reviews caused by unverifiable receipts; other review reasons stay in review. */
    internal fun retryShopParserReviews(from: Long, until: Long): Int = writableDatabase.run {
        // Selection and updates share one transaction, so the set that is read is the set that is
        // changed.
        beginTransaction()
        try {
            val eligible = rawQuery(
                """
                    SELECT m.id, m.body FROM shop_sms_routes r JOIN messages m ON m.id = r.message_id
                    WHERE r.state = ? AND m.automation_reason = ? AND m.hidden = 0 AND m.execution_id IS NULL
                        AND m.received_at >= ? AND m.received_at < ?
                """.trimIndent(),
                arrayOf(
                    ShopSmsRouting.REVIEW,
                    ShopSmsRouting.PARSER_FAILURE_REASON,
                    from.toString(),
                    until.toString(),
                )
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        // Bodies that ShopTillReceipt.parse rejects are skipped and stay in
                        // review.
                        val receipt = ShopTillReceipt.parse(cursor.getString(1)) ?: continue
                        // The paid minute must lie wholly inside [from, until). Example: with
                        // from=600000 and until=720000, a minute of 660000–720000 qualifies, but
                        // 690000–750000 does not.
                        if (receipt.paidMinuteStart >= from && receipt.paidMinuteEndExclusive <= until) {
                            add(cursor.getString(0))
                        }
                    }
                }
            }
            val state = ContentValues().apply { put("state", ShopSmsRouting.PENDING) }
            val reason = ContentValues().apply { put("automation_reason", ShopSmsRouting.PENDING_REASON) }
            var restored = 0
            for (id in eligible) {
                // The update is conditioned on REVIEW, so a route that moved on since the read is
                // neither overwritten nor counted.
                if (update(
                        "shop_sms_routes",
                        state,
                        "message_id = ? AND state = ?",
                        arrayOf(id, ShopSmsRouting.REVIEW)
                    ) == 1
                ) {
                    update("messages", reason, "id = ?", arrayOf(id))
                    restored++
                }
            }
            setTransactionSuccessful()
            // Returns the number of routes moved back to PENDING.
            restored
        } finally {
            endTransaction()
        }
    }

    internal fun setShopState(id: String, before: String, after: String, reason: String?): Boolean =
        writableDatabase.run {
            beginTransaction()
            try {
                val row = ContentValues().apply { put("state", after) }
                val updated = update(
                    "shop_sms_routes",
                    row,
                    "message_id = ? AND state = ?",
                    arrayOf(id, before)
                ) == 1
                if (updated) {
                    val values = ContentValues().apply { put("automation_reason", reason) }
                    update("messages", values, "id = ?", arrayOf(id))
                    if (after != ShopSmsRouting.RELEASED_PENDING) delete("messages", "id = ? AND hidden = 1", arrayOf(id))
                }
                setTransactionSuccessful()
                updated
            } finally {
                endTransaction()
            }
        }

    internal fun completeOrdinaryRelease(id: String) {
        // Finishes a release by moving RELEASED_PENDING to RELEASED. The delete of a hidden row
        // runs even when no route was updated.
        writableDatabase.run {
            beginTransaction()
            try {
                val row = ContentValues().apply { put("state", ShopSmsRouting.RELEASED) }
                update(
                    "shop_sms_routes",
                    row,
                    "message_id = ? AND state = ?",
                    arrayOf(id, ShopSmsRouting.RELEASED_PENDING)
                )
                delete("messages", "id = ? AND hidden = 1", arrayOf(id))
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Returns a page of visible messages, newest first, with the id as a tie-break so pages stay
     * stable. The limit is clamped to 1..31 and a negative offset becomes 0, so list(100, -5)
     * reads the first 31 rows. The OFFSET clause is embedded in the limit string, which the query
     * places after LIMIT.
     */
    fun list(limit: Int = 30, offset: Int = 0): List<MpesaMessage> = readableDatabase.query(
        "messages",
        arrayOf("id", "body", "received_at", "execution_id"),
        "hidden = 0",
        null,
        null,
        null,
        "received_at DESC, id DESC",
        "${limit.coerceIn(1, 31)} OFFSET ${offset.coerceAtLeast(0)}"
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(
                MpesaMessage(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3))
            )
        }
    }

    /**
     * Hidden messages return null.
     */
    internal fun historyMessage(id: String): MpesaMessage? = readableDatabase.query(
        "messages",
        arrayOf("id", "body", "received_at", "execution_id"),
        "id = ? AND hidden = 0",
        arrayOf(id),
        null,
        null,
        null
    ).use { cursor ->
        if (cursor.moveToFirst()) MpesaMessage(
            cursor.getString(0),
            cursor.getString(1),
            cursor.getLong(2),
            cursor.getString(3)
        ) else null
    }

    internal fun historyMessages(category: String): List<MpesaMessage> {
        // "Reversals" and "Paybill" match body text case-insensitively and include queued
        // messages. "All" means unqueued messages plus those whose execution id starts with
        // "scheduled-". Any other category shows unqueued messages only.
        val selection = when (category) {
            "Reversals" -> "(lower(body) LIKE '%reversal%' OR lower(body) LIKE '%reversed%')"
            "Paybill" -> "lower(body) LIKE '%paybill%'"
            "All" -> "(execution_id IS NULL OR execution_id LIKE 'scheduled-%')"
            else -> "execution_id IS NULL"
        }
        return readableDatabase.query(
            "messages",
            arrayOf("id", "body", "received_at", "execution_id"),
            "hidden = 0 AND $selection",
            null,
            null,
            null,
            "received_at DESC, id DESC"
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(
                    MpesaMessage(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getString(3)
                    )
                )
            }
        }
    }

    /**
     * Reads the reason regardless of the hidden flag.
     */
    internal fun automationReason(id: String): String? = readableDatabase.query(
        "messages",
        arrayOf("automation_reason"),
        "id = ?",
        arrayOf(id),
        null,
        null,
        null
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Returns the amount text exactly as matched. incoming strips commas before parsing the same
     * text. A missing message, a reversal or a body without a payment phrase gives null.
     */
    fun paymentAmount(messageId: String): String? = readableDatabase.query(
        "messages",
        arrayOf("body"),
        "id = ?",
        arrayOf(messageId),
        null,
        null,
        null
    ).use { if (!it.moveToFirst()) null else incomingAmount(it.getString(0)) }

    /**
     * Returns the receipt code in upper case. Unlike incomingAmount, this does not exclude
     * reversals.
     */
    fun paymentReference(messageId: String): String? = readableDatabase.query(
        "messages",
        arrayOf("body"),
        "id = ?",
        arrayOf(messageId),
        null,
        null,
        null
    ).use {
        if (!it.moveToFirst()) null
        else receipt.find(it.getString(0))?.groupValues?.get(1)?.uppercase(Locale.ROOT)
    }

    fun delete(id: String) {
        // The two conditions are exact complements, so exactly one statement affects an existing
        // row, and both run in one transaction.
        writableDatabase.run {
            beginTransaction()
            try {
                // Messages still held by a shop route are only hidden; all others are removed.
                val row = ContentValues().apply { put("hidden", 1) }
                update("messages", row, "id = ? AND NOT ($SHOP_PURGEABLE)", arrayOf(id))
                delete("messages", "id = ? AND $SHOP_PURGEABLE", arrayOf(id))
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Collects purgeable messages that are hidden or whose execution_id is not in
     * retainedExecutionIds, then deletes them along with any remaining hidden purgeable rows.
     * Example: with retained {"a"}, a message queued under "b" is removed, "a" is kept, and an
     * unqueued visible message is kept.
     */
    fun purgeExpiredHistory(retainedExecutionIds: Set<String>) {
        val candidates = readableDatabase.query(
            "messages",
            arrayOf("id", "execution_id", "hidden"),
            "(hidden = 1 OR execution_id IS NOT NULL) AND $SHOP_PURGEABLE",
            null,
            null,
            null,
            null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val execution = cursor.getString(1)
                    val alreadyHidden = cursor.getInt(2) != 0
                    val expiredExecution = execution != null && execution !in retainedExecutionIds
                    if (alreadyHidden || expiredExecution) add(cursor.getString(0))
                }
            }
        }
        // With no candidates, only the hidden-row delete runs, outside an explicit transaction.
        if (candidates.isEmpty()) {
            writableDatabase.delete("messages", "hidden = 1 AND $SHOP_PURGEABLE", null)
            return
        }
        writableDatabase.run {
            beginTransaction()
            try {
                // Each delete checks SHOP_PURGEABLE again, so a route created after the read still
                // protects its message.
                candidates.forEach { delete("messages", "id = ? AND $SHOP_PURGEABLE", arrayOf(it)) }
                delete("messages", "hidden = 1 AND $SHOP_PURGEABLE", null)
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Claims the message for transactionId only if it is unqueued and not held by a pending,
     * matched or review route. The row count must be 1, so when two callers race for the same
     * message, only the first succeeds. The hidden flag is not checked.
     */
    fun markQueued(id: String, transactionId: String): Boolean {
        val values = ContentValues().apply { put("execution_id", transactionId) }
        return writableDatabase.update(
            "messages",
            values,
            "id = ? AND execution_id IS NULL AND $SHOP_AVAILABLE",
            arrayOf(id)
        ) == 1
    }

    /**
     * Overwrites any existing execution_id, since there is no IS NULL guard, but shop routes still
     * block it. No result is returned.
     */
    fun replaceQueued(id: String, transactionId: String) {
        val values = ContentValues().apply { put("execution_id", transactionId) }
        writableDatabase.update(
            "messages",
            values,
            "id = ? AND $SHOP_AVAILABLE",
            arrayOf(id)
        )
    }

    /** When [matchPayments] is true, each scanned M-PESA message is also passed to live automation. */
    fun scan(context: Context, from: Long, until: Long, matchPayments: Boolean = false): Int {
        // Column indexes 0 address, 1 body, 2 date and optional 3 date_sent are relied on by the
        // reads below.
        val projection = arrayOf(Telephony.TextBasedSmsColumns.ADDRESS, Telephony.TextBasedSmsColumns.BODY, Telephony.Sms.DATE)
        val withSentDate = projection + Telephony.Sms.DATE_SENT
        // A null cursor from whichever query ran becomes an IllegalStateException.
        val cursor = try {
            scanQuery(context, from, until, withSentDate)
        } catch (error: IllegalArgumentException) {
            // Retry without the optional sent-date column.
            scanQuery(context, from, until, projection)
        } ?: throw IllegalStateException("Phone SMS inbox could not be opened")
        return cursor.use { inbox ->
            var inserted = 0
            while (inbox.moveToNext()) {
                val receivedAt = inbox.getLong(2)
                // columnCount tells which projection succeeded. A sent date of zero or less falls
                // back to receivedAt, keeping the id consistent with record.
                val sentAt = if (inbox.columnCount > 3) {
                    inbox.getLong(3).takeIf { it > 0 } ?: receivedAt
                } else {
                    receivedAt
                }
                val address = inbox.getString(0)
                val body = inbox.getString(1).orEmpty()
                // Skip messages that are not from M-PESA or have no text.
                if (!isMpesaSender(address) || body.isBlank()) continue
                // Matching also runs for messages already stored, where record returns false,
                // using the same id record computes, so a rescan re-offers old messages. Errors
                // are logged per message so the scan continues.
                if (record(address, body, receivedAt, sentAt)) inserted++
                if (matchPayments) {
                    try {
                        MpesaAutomation.onLiveMessage(
                            context,
                            this,
                            messageId(body, sentAt),
                            body
                        )
                    } catch (error: RuntimeException) {
                        Log.w("BingwaMessages", "Payment saved; automatic matching failed.")
                    }
                }
            }
            // Counts only newly inserted rows.
            inserted
        }
    }

    /**
     * Selects the half-open range [from, until) on the received date, oldest first.
     */
    private fun scanQuery(
        context: Context,
        from: Long,
        until: Long,
        projection: Array<String>
    ): Cursor? = context.contentResolver.query(
        Telephony.Sms.Inbox.CONTENT_URI,
        projection,
        "${Telephony.Sms.DATE} >= ? AND ${Telephony.Sms.DATE} < ?",
        arrayOf(from.toString(), until.toString()),
        "${Telephony.Sms.DATE} ASC"
    )

    /**
     * Clears the claim only while it still belongs to transactionId, so an older transaction
     * cannot undo a claim that replaceQueued has since changed.
     */
    fun clearQueued(id: String, transactionId: String): Boolean {
        val values = ContentValues().apply { putNull("execution_id") }
        return writableDatabase.update(
            "messages",
            values,
            "id = ? AND execution_id = ?",
            arrayOf(id, transactionId)
        ) == 1
    }

    companion object {
        /**
         * A message with no route, or a route in any state other than pending, matched or review,
         * counts as available. Read with SHOP_PURGEABLE, a matched or review message can be purged
         * but not claimed, while a released_pending one can be claimed but not purged.
         */
        private const val SHOP_AVAILABLE = "id NOT IN (SELECT message_id FROM shop_sms_routes WHERE state IN ('pending','matched','review'))"
        private const val SHOP_PURGEABLE = "id NOT IN (SELECT message_id FROM shop_sms_routes WHERE state IN ('pending','released_pending'))"
        private const val currencyAmount = ShopTillReceipt.money
        /**
         * A receipt starts with an 8–16 character code followed by "confirmed"; group 1 is the
         * code.
         */
        private val receipt = Regex("(?i)^\\s*([A-Z0-9]{8,16})\\s+confirmed\\b")
        /**
         * The payment patterns are anchored at the text that follows the receipt header; group 1
         * is the amount.
         */
        private val personal = Regex("(?i)^\\s*\\.?\\s*you\\s+have\\s+received\\s+ksh\\.?\\s*($currencyAmount)\\s+from\\s+")
        /**
         * Merchant receipts with a date and time prefix; merchantShort accepts the same phrasing
         * without it.
         */
        private val merchant = Regex(
            "(?i)^\\s*\\.?\\s*on\\s+[0-9]{1,2}/[0-9]{1,2}/(?:[0-9]{4}|[0-9]{2})\\s+at\\s+[0-9]{1,2}:[0-9]{2}\\s*(?:AM|PM)?\\s*" +
                "ksh\\.?\\s*($currencyAmount)\\s+received\\s+from\\s+"
        )
        private val merchantShort = Regex("(?i)^\\s*\\.?\\s*ksh\\.?\\s*($currencyAmount)\\s+received\\s+from\\s+")
        /**
         * Marks where the sender part ends: " on " followed by a digit, a new-balance phrase, or a
         * transaction-cost phrase.
         */
        private val senderEnd = Regex(
            "(?i)\\s+on\\s+\\d|\\.?\\s*new\\s+(?:m-pesa|(?:merchant\\s+)?account)\\s+balance|\\.?\\s*transaction\\s+cost"
        )
        /**
         * The final client number must be ten digits starting 07 or 01, matched over the whole
         * string.
         */
        private val phone = Regex("0[17][0-9]{8}")
        private val reversal = Regex("(?i)\\breversal (?:transaction|request|of)\\b|\\b(?:has been|was|successfully) reversed\\b|\\breversal confirmed\\b")
        /**
         * Accepts a 254 or 0 prefix with asterisks allowed in the last eight positions. The
         * lookarounds stop a match inside a longer run of digits or asterisks.
         */
        private val maskedPhone = Regex("(?<![0-9*+])(?:\\+?254|0)[17][0-9*]{8}(?![0-9*])")

        /**
         * Strips whitespace, hyphens and other dash punctuation, then uppercases, so "M-Pesa" and
         * "m pesa" both compare equal to "MPESA". A null sender gives false.
         */
        fun isMpesaSender(sender: String?): Boolean = sender
            ?.filterNot { it.isWhitespace() || it == '-' || Character.getType(it) == Character.DASH_PUNCTUATION.toInt() }
            ?.uppercase(Locale.ROOT) == "MPESA"

        internal fun incomingAmount(body: String): String? {
            if (isReversal(body)) return null
            val reference = receipt.find(body) ?: return null
            // Cutting after the header makes each pattern's ^ refer to the start of the payment
            // sentence.
            val after = body.substring(reference.range.last + 1)
            val match = personal.find(after) ?: merchantPayment(after) ?: return null
            return match.groupValues[1]
        }

        private fun merchantPayment(after: String): MatchResult? =
            merchant.find(after) ?: merchantShort.find(after)

        /**
         * A body counts as a merchant receipt if either merchant phrasing follows the header or
         * ShopTillReceipt.parse accepts the whole body.
         */
        private fun isMerchantReceipt(body: String): Boolean {
            if (isReversal(body)) return false
            val header = receipt.find(body) ?: return false
            val after = body.substring(header.range.last + 1)
            return merchantPayment(after) != null || ShopTillReceipt.parse(body) != null
        }

        internal fun isReversal(body: String): Boolean = reversal.containsMatchIn(body)

        /**
         * Example: the same code arriving in two SMS at different times yields one id, so
         * duplicates collapse. A body without a code gets an id tied to its sentAt and full text.
         * Uppercasing makes the code's case irrelevant.
         */
        fun messageId(body: String, sentAt: Long): String {
            // Reversals never take the receipt-based identity.
            val reference = if (!isReversal(body)) {
                receipt.find(body)?.groupValues?.get(1)?.uppercase(Locale.ROOT)
            } else {
                null
            }
            val key = reference?.let { "receipt:$it" } ?: "sms:$sentAt:$body"
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest(key.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, giving 64 characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /**
         * The sender part runs from the end of the amount phrase to the first senderEnd match. The
         * phone keeps its mask and is rewritten as 0 plus its last nine characters, so
         * "254712**5678" becomes "0712**5678". The name is the remaining text with trailing
         * punctuation removed and spaces collapsed, null without letters, capped at 120
         * characters.
         */
        internal fun receiptSender(body: String): ReceiptSender? {
            if (isReversal(body)) return null
            val header = receipt.find(body) ?: return null
            val after = body.substring(header.range.last + 1)
            val payment = personal.find(after) ?: merchantPayment(after) ?: return null
            val sender = after.substring(payment.range.last + 1).split(senderEnd, limit = 2).first()
            val number = maskedPhone.find(sender)
            val name = sender
                .let { number?.let { masked -> it.removeRange(masked.range) } ?: it }
                .replace(Regex("[\\p{Punct}\\s]+$"), "")
                .trim()
                .replace(Regex("\\s+"), " ")
                .takeIf { it.any(Char::isLetter) }
                ?.take(120)
            return ReceiptSender(name, number?.value?.let { "0${it.takeLast(9)}" })
        }

        /**
         * Requires exactly one phone in the sender part and a positive amount. The channel is
         * PERSONAL when the personal phrasing matched, otherwise MERCHANT.
         */
        fun incoming(
            body: String,
            resolveMasked: (name: String, maskedPhone: String) -> String? = { _, _ -> null }
        ): IncomingPayment? {
            if (isReversal(body)) return null
            val reference = receipt.find(body) ?: return null
            val after = body.substring(reference.range.last + 1)
            val paymentMatch = personal.find(after)
            val payment = paymentMatch ?: merchantPayment(after) ?: return null
            val channel = if (paymentMatch != null) PaymentChannel.PERSONAL else PaymentChannel.MERCHANT
            val amount = payment.groupValues[1]
                .replace(",", "")
                .toBigDecimalOrNull()
                ?.takeIf { it.signum() > 0 }
                ?: return null
            val sender = after.substring(payment.range.last + 1).split(senderEnd, limit = 2).first()
            // Zero phones, or two or more, give null.
            val masked = maskedPhone.findAll(sender).singleOrNull() ?: return null
            val maskedClient = "0${masked.value.takeLast(9)}"
            // A name is kept only if it has letters and no digits.
            val suppliedName = sender
                .removeRange(masked.range)
                .trim()
                .replace(Regex("\\s+"), " ")
                .takeIf { it.isNotBlank() && it.any(Char::isLetter) && !it.any(Char::isDigit) }
                ?.take(120)
            // A masked number such as "0712**5678" needs both a name and a resolver result, or the
            // payment is dropped. "0712345678" is used as it stands.
            val client = if (maskedClient.contains('*')) {
                resolveMasked(suppliedName ?: return null, maskedClient) ?: return null
            } else {
                maskedClient
            }
            // The resolver's result must also pass this whole-string check.
            if (!client.matches(phone)) return null
            return IncomingPayment(amount, client, suppliedName, channel)
        }

    }
}
