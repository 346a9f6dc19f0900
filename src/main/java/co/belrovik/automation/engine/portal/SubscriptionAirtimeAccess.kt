/*
 * Keeps a device-wide execution wallet (plan expiry, token count, review flag) in a private SQLite
 * ledger and mirrors it into a StateFlow for observers. load reads the ledger into the flow.
 * executionIssue only checks whether a transaction may run, while authorizeExecution may also
 * spend one token and records transaction ids so a repeated id is not charged twice. purchase runs
 * an airtime transfer through SubscriptionAirtimeTransfer, flags the wallet for review before
 * dialing, and then grants the plan or keeps the flag depending on the result. Every state and
 * ledger change happens under one lock, and each read of the device wallet also folds in any row
 * stored under the current portal key.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.AtomicFile
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.ussd.SubscriptionAirtimeTransfer
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object SubscriptionAirtimeAccess {
    /**
     * Serves as both the flow value and the persisted row, but only expiresAt, reviewRequired and
     * tokens are stored; phase, notice and success exist only in the flow, and a non-null phase
     * means a purchase is running.
     */
    data class State(
        val expiresAt: Long = 0L,
        val reviewRequired: Boolean = false,
        val phase: SubscriptionAirtimeTransfer.Phase? = null,
        val notice: String = "",
        val success: Boolean = false,
        val tokens: Long = 0L
    )

    /**
     * The one lock for mutableState, loadedKey, openLedger and every ledger transaction; the
     * transfer callbacks take it as well.
     */
    private val guard = Any()
    private val mutableState = MutableStateFlow(State())
    val localState: StateFlow<State> = mutableState.asStateFlow()
    private const val DEVICE_WALLET = "device"

    /**
     * publishBalance copies stored balances into the flow only while this equals the wallet key;
     * load and the purchase result set it.
     */
    private var loadedKey: String? = null
    /**
     * Cached handle that ledger() reuses while it is still open at the same path.
     */
    private var openLedger: SQLiteDatabase? = null
    private const val ACCESS_REQUIRED = "Execution access is required. Activate a plan or add tokens in Subscription."
    private const val STORAGE_UNAVAILABLE = "Execution access could not be verified on this phone."

    /**
     * Runs on the IO dispatcher because it may open the database and migrate rows.
     */
    suspend fun load(context: Context): Unit = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        synchronized(guard) {
            // Skipped while a purchase is running so its phase and notice are not overwritten.
            if (mutableState.value.phase != null) return@synchronized
            val key = DEVICE_WALLET
            // Any read failure becomes a review-required state carrying the storage message.
            val local = try {
                read(app, ledger(app), key)
            } catch (_: Exception) {
                State(reviewRequired = true, notice = STORAGE_UNAVAILABLE)
            }
            // Once the key is loaded and the read succeeded, only balance fields change and the
            // last purchase notice stays; otherwise the whole state is replaced.
            if (key == loadedKey && local.notice.isBlank()) publishBalance(key, local)
            else {
                loadedKey = key
                mutableState.value = local
            }
        }
    }

    /**
     * Read-only check: returns null when execution may run, else a message, and never spends a
     * token.
     */
    fun executionIssue(
        context: Context,
        transactionId: String,
        originalTransactionId: String? = null
    ): String? =
        checkExecution(context, transactionId, originalTransactionId, authorize = false)

    /**
     * Same check, but may spend one token and record the ids involved.
     */
    fun authorizeExecution(
        context: Context,
        transactionId: String,
        originalTransactionId: String? = null
    ): String? =
        checkExecution(context, transactionId, originalTransactionId, authorize = true)

    private fun checkExecution(
        context: Context,
        transactionId: String,
        originalTransactionId: String?,
        authorize: Boolean
    ): String? = synchronized(guard) {
        // Ids are keys in token_authorization, so a blank one is refused rather than stored.
        if (transactionId.isBlank()) return STORAGE_UNAVAILABLE
        val app = context.applicationContext
        val key = DEVICE_WALLET
        // Falls back to transactionId when the original is null or blank, which turns the second
        // lookups below into no-ops. Example: a retry "B" of an already paid "A" runs free.
        val originalId = originalTransactionId?.takeIf { it.isNotBlank() } ?: transactionId
        var storedState: State? = null
        return try {
            val db = ledger(app)
            if (!authorize) {
                val local = read(app, db, key)
                val authorized = hasAuthorization(db, key, transactionId) ||
                    (originalId != transactionId && hasAuthorization(db, key, originalId))
                // Passes on any positive balance or active plan without reserving anything; only
                // the authorizing path debits.
                if (authorized || local.tokens > 0L || hasUnlimited(app, local)) {
                    null
                } else ACCESS_REQUIRED
            } else db.atomic {
                val local = read(app, db, key)
                when {
                    hasAuthorization(db, key, transactionId) -> null
                    originalId != transactionId &&
                        hasAuthorization(db, key, originalId) -> {
                        // Links the new id to an already paid original, so the next retry matches
                        // the first branch.
                        rememberAuthorization(db, key, transactionId)
                        null
                    }
                    // An active plan or exemption runs without spending a token or recording the
                    // id.
                    hasUnlimited(app, local) -> null
                    local.tokens <= 0L -> ACCESS_REQUIRED
                    else -> {
                        // Spend one token and remember both ids so retries are not charged again.
                        val updated = local.copy(tokens = local.tokens - 1L)
                        // Only reached with tokens above zero, e.g. 3 becomes 2, so the table's
                        // tokens >= 0 check holds.
                        write(db, key, updated)
                        // Captured so the flow is updated by also only after the transaction has
                        // committed.
                        storedState = updated
                        rememberAuthorization(db, key, transactionId)
                        if (originalId != transactionId) {
                            rememberAuthorization(db, key, originalId)
                        }
                        null
                    }
                }
            }.also { storedState?.let { state -> publishBalance(key, state) } }
        } catch (_: Exception) {
            // Any failure, including a rolled-back debit, is reported as storage trouble rather
            // than as missing access.
            STORAGE_UNAVAILABLE
        }
    }

    suspend fun purchase(
        context: Context,
        plan: AirtimeSubscriptionPlan,
        slot: Int,
        subscriptionId: Int
    ): Unit = withContext(Dispatchers.Main.immediate) {
        val app = context.applicationContext
        // Refreshes the flow first so the start check below sees the stored review flag.
        load(app)
        val key = DEVICE_WALLET
        val start = synchronized(guard) {
            val current = mutableState.value
            // Starts only when no purchase is running, the wallet is not flagged for review and
            // the cached portal status is not exempt; otherwise it returns without changing
            // anything.
            if (current.phase == null && !current.reviewRequired && cachedPortal(app)?.optBoolean("exempt") != true) {
                mutableState.value = current.copy(
                    phase = SubscriptionAirtimeTransfer.Phase.CHECKING_BALANCE,
                    notice = "",
                    success = false
                )
                true
            } else false
        }
        if (!start) return@withContext
        // Records whether this purchase set the ledger's review flag; the result handler uses it
        // to decide whether it may clear that flag.
        var reservedDebit = false
        SubscriptionAirtimeTransfer.transfer(
            context = app,
            slot = slot,
            subscriptionId = subscriptionId,
            amount = plan.amountKes,
            onPhase = { phase ->
                synchronized(guard) {
                    mutableState.value = mutableState.value.copy(phase = phase)
                }
            },
            onBeforeDial = {
                synchronized(guard) {
                    // Flag the wallet for review before paying, so an interrupted payment is not lost.
                    reservedDebit = try {
                        val database = ledger(app)
                        database.atomic {
                            val stored = read(app, database, key)
                            // An already flagged wallet is not reserved again, so the callback
                            // returns false, as it does when storage fails.
                            if (stored.reviewRequired) false
                            else {
                                write(database, key, stored.copy(reviewRequired = true))
                                true
                            }
                        }
                    } catch (_: Exception) {
                        false
                    }
                    reservedDebit
                }
            },
            done = { result ->
                synchronized(guard) {
                    val before = mutableState.value
                    val updated = try {
                        val database = ledger(app)
                        database.atomic {
                            val stored = read(app, database, key)
                            // Complete grants the plan only when this purchase holds the
                            // reservation; Declined and NotSent clear the flag only if this
                            // purchase set it; Unverified keeps it set.
                            val finish = when (result) {
                                SubscriptionAirtimeTransfer.Result.Complete ->
                                    if (reservedDebit && stored.reviewRequired) {
                                        grant(app, stored, plan)
                                            .copy(reviewRequired = false, success = true)
                                    } else stored.copy(notice = "Could not verify this payment record.")
                                is SubscriptionAirtimeTransfer.Result.Declined ->
                                    stored.copy(
                                        reviewRequired = !reservedDebit && stored.reviewRequired,
                                        notice = result.reason
                                    )
                                is SubscriptionAirtimeTransfer.Result.NotSent ->
                                    stored.copy(
                                        reviewRequired = !reservedDebit && stored.reviewRequired,
                                        notice = result.reason
                                    )
                                is SubscriptionAirtimeTransfer.Result.Unverified ->
                                    stored.copy(reviewRequired = true, notice = result.reason)
                            }
                            // The ledger is rewritten only when this purchase reserved and the
                            // outcome cleared the flag, so an Unverified result leaves the stored
                            // flag from onBeforeDial in place.
                            if (reservedDebit && !finish.reviewRequired)
                                write(database, key, finish)
                            // Built from a ledger read, so phase is null and the flow leaves the
                            // running state.
                            finish
                        }
                    } catch (_: Exception) {
                        // A save failure keeps the flag when this purchase reserved, ends the
                        // phase and warns against paying twice.
                        before.copy(
                            reviewRequired = before.reviewRequired || reservedDebit,
                            phase = null,
                            notice = "Could not save this purchase. Check your carrier message before paying again.",
                            success = false
                        )
                    }
                    loadedKey = key
                    mutableState.value = updated
                }
                if (mutableState.value.success) {
                    ExecutionQueueRegistry.dispatcher(app).requestDispatch()
                }
            }
        )
    }

    /**
     * Token plans add to the balance, and Math.addExact throws on overflow, which the purchase
     * handler reports as a save failure.
     */
    private fun grant(
        context: Context,
        current: State,
        plan: AirtimeSubscriptionPlan
    ): State = if (plan.tokens > 0) {
        current.copy(
            tokens = Math.addExact(current.tokens, plan.tokens),
            notice = "${plan.tokens} tokens added."
        )
    } else {
        val now = System.currentTimeMillis()
        // Extends from the latest of now, the local expiry and the cached portal expiry; with now
        // 1000 and a local expiry of 5000, the days are added to 5000.
        val start = maxOf(
            now,
            current.expiresAt,
            cachedPortal(context)?.optLong("expiresAt") ?: 0L
        )
        current.copy(
            expiresAt = Math.addExact(start, TimeUnit.DAYS.toMillis(plan.days)),
            notice = "Subscription activated."
        )
    }

    /**
     * Copies only stored balance fields, keeping phase, notice and success, and does nothing for a
     * key other than loadedKey.
     */
    private fun publishBalance(key: String, stored: State) {
        if (loadedKey != key) return
        val current = mutableState.value
        mutableState.value = current.copy(
            expiresAt = stored.expiresAt,
            reviewRequired = stored.reviewRequired,
            tokens = stored.tokens
        )
    }

    /**
     * Null when the portal lookup throws or returns null, which disables migration and cached
     * status.
     */
    private fun currentKey(context: Context): String? =
        runCatching { OnlinePortal.localSubscriptionKeyForExecution(context) }.getOrNull()

    /**
     * True for a future local expiry, or for a cached status that is exempt or has a future
     * expiresAt; a missing field reads as 0.
     */
    private fun hasUnlimited(context: Context, local: State): Boolean {
        val now = System.currentTimeMillis()
        if (local.expiresAt > now) return true
        val remote = cachedPortal(context) ?: return false
        return remote.optBoolean("exempt") || remote.optLong("expiresAt") > now
    }

    /**
     * Null when there is no key, no stored entry or the entry is not valid JSON.
     */
    private fun cachedPortal(context: Context): JSONObject? {
        val key = currentKey(context) ?: return null
        val raw = context.getSharedPreferences("bingwa_subscription_status", Context.MODE_PRIVATE)
            .getString(key, null) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /**
     * Kept under noBackupFilesDir; the tables are created idempotently on every fresh open.
     */
    private fun ledger(context: Context): SQLiteDatabase {
        val file = File(context.noBackupFilesDir, "subscription-airtime.db")
        openLedger?.let { current ->
            if (current.path == file.absolutePath && current.isOpen) return current
            if (current.isOpen) current.close()
        }
        openLedger = null
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        try {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS entitlement (
                    account TEXT PRIMARY KEY NOT NULL,
                    expires_at INTEGER NOT NULL,
                    review_required INTEGER NOT NULL,
                    tokens INTEGER NOT NULL CHECK (tokens >= 0)
                )"""
            )
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS token_authorization (
                    account TEXT NOT NULL,
                    transaction_id TEXT NOT NULL,
                    PRIMARY KEY (account, transaction_id)
                ) WITHOUT ROWID"""
            )
        } catch (error: Exception) {
            // Closes a half-initialized handle so openLedger, already null, never caches it.
            db.close()
            throw error
        }
        openLedger = db
        return db
    }

    private fun read(context: Context, db: SQLiteDatabase, key: String): State {
        if (key != DEVICE_WALLET) return readStored(context, db, key)
        val legacyKey = currentKey(context) ?: return readStored(context, db, key)
        // Joins the caller's transaction when inside atomic, otherwise opens its own, so the merge
        // is applied in full or not at all.
        return if (db.inTransaction()) readMigrate(context, db, key, legacyKey) else db.atomic { readMigrate(context, db, key, legacyKey) }
    }

    // Folds the wallet stored under the legacy account key into the device wallet.
    private fun readMigrate(context: Context, db: SQLiteDatabase, key: String, legacyKey: String): State {
        val current = readStored(context, db, key)
        val legacy = readStored(context, db, legacyKey)
        // Example: device 2 tokens expiring at 100 plus key row 3 tokens expiring at 500 gives 5
        // tokens expiring at 500, with either review flag kept.
        val merged = current.copy(
            expiresAt = maxOf(current.expiresAt, legacy.expiresAt),
            reviewRequired = current.reviewRequired || legacy.reviewRequired,
            tokens = Math.addExact(current.tokens, legacy.tokens)
        )
        if (merged != current || legacy != State()) write(db, key, merged)
        // Copies authorized ids so transactions already paid under the key stay free on the device
        // wallet.
        db.execSQL(
            "INSERT OR IGNORE INTO token_authorization SELECT ?, transaction_id FROM token_authorization WHERE account = ?",
            arrayOf(key, legacyKey)
        )
        db.delete("token_authorization", "account = ?", arrayOf(legacyKey))
        // Zeroes the key row so the next read adds nothing twice.
        if (legacy != State()) write(db, legacyKey, State())
        return merged
    }

    /**
     * A ledger row wins; without one it falls back to the AtomicFile JSON, which has no token
     * count, so tokens start at 0.
     */
    private fun readStored(context: Context, db: SQLiteDatabase, key: String): State {
        db.rawQuery(
            "SELECT expires_at, review_required, tokens FROM entitlement WHERE account = ?",
            arrayOf(key)
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                return State(
                    expiresAt = cursor.getLong(0),
                    reviewRequired = cursor.getInt(1) != 0,
                    tokens = cursor.getLong(2)
                )
            }
        }
        val previous = AtomicFile(File(context.noBackupFilesDir, "subscription-airtime-$key"))
        // AtomicFile may leave only its .bak copy, so both names are checked before returning an
        // empty state.
        if (!previous.baseFile.exists() && !File(previous.baseFile.path + ".bak").exists()) return State()
        return try {
            val json = JSONObject(previous.readFully().toString(Charsets.UTF_8))
            State(
                expiresAt = json.getLong("expiresAt"),
                reviewRequired = json.getBoolean("reviewRequired")
            )
        } catch (_: Exception) {
            // An unreadable file flags the wallet for review instead of granting or discarding
            // access.
            State(reviewRequired = true)
        }
    }

    private fun write(db: SQLiteDatabase, key: String, state: State) {
        // Upserts on the account primary key; a negative token count would break the table check
        // and throw.
        db.execSQL(
            "INSERT OR REPLACE INTO entitlement (account, expires_at, review_required, tokens) VALUES (?, ?, ?, ?)",
            arrayOf<Any>(
                key,
                state.expiresAt,
                if (state.reviewRequired) 1 else 0,
                state.tokens
            )
        )
    }

    private fun hasAuthorization(
        db: SQLiteDatabase,
        key: String,
        transactionId: String
    ): Boolean = db.rawQuery(
        "SELECT 1 FROM token_authorization WHERE account = ? AND transaction_id = ?",
        arrayOf(key, transactionId)
    ).use { it.moveToFirst() }

    private fun rememberAuthorization(
        db: SQLiteDatabase,
        key: String,
        transactionId: String
    ) {
        // OR IGNORE makes recording an id that is already stored harmless.
        db.execSQL(
            "INSERT OR IGNORE INTO token_authorization (account, transaction_id) VALUES (?, ?)",
            arrayOf(key, transactionId)
        )
    }

    private inline fun <T> SQLiteDatabase.atomic(change: () -> T): T {
        beginTransaction()
        return try {
            // Marked successful only when change returns normally; an exception skips that, so
            // endTransaction rolls back and the exception propagates.
            change().also { setTransactionSuccessful() }
        } finally {
            endTransaction()
        }
    }
}
