/*
 * Connects the phone to the online portal. It pairs the device, stores its token, calls the
 * portal's JSON API, and builds the shop view and the state snapshot it uploads. The device token
 * is encrypted with an AES-GCM key kept in the Android keystore. It is written atomically to a
 * no-backup file, and its SHA-256 hex hash is cached under subscriptionKeyLock. The request
 * function is the single HTTP path: it sets timeouts, sends the bearer token and turns error
 * statuses into IOExceptions. Two endless loops drive the sync: one runs pending portal requests,
 * the other pushes snapshots at a faster pace while portal purchases are still running.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.TransactionStatus
import co.belrovik.automation.engine.messages.MpesaInbox
import co.belrovik.automation.engine.offers.OfferCatalogStore
import co.belrovik.automation.engine.offers.OfferExecutionSettings
import java.io.File
import java.io.IOException
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

object OnlinePortal {
    // The system property bingwa.portal points runs and tests at a portal on this machine.
    val address: String get() = System.getProperty("bingwa.portal", "https://portal.example")
    val myShopAddress get() = "$address/my-shop"

    /**
     * Accepts a leading 0, 254 or +254, then 7 or 1, then eight digits. For example "0712345678"
     * and "+254712345678" match whole.
     */
    internal val shopRecipient = Regex("(?:\\+?254|0)[17][0-9]{8}")

    internal val lock = Mutex()
    /**
     * Alias of the keystore AES key that encrypts the stored device token. If the alias changes,
     * tokens saved under the old key can no longer be decrypted.
     */
    private const val keyAlias = "bingwa_online_portal_v1"

    // Guards the credentials file and the cached subscription key.
    internal val subscriptionKeyLock = Any()
    /**
     * SHA-256 hex of the current device token, or null until computed. It is only read or written
     * while subscriptionKeyLock is held.
     */
    internal var executionSubscriptionKey: String? = null

    // Portal times are always written in East Africa Time, whatever the phone's zone.
    private val eat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm 'EAT'", Locale.ENGLISH)
            .withZone(ZoneId.of("Africa/Nairobi"))

    /**
     * The file sits in noBackupFilesDir, so it is not included in backups.
     */
    internal fun credentials(context: Context) = AtomicFile(File(context.noBackupFilesDir, "portal-credentials"))

    /**
     * Returns the existing keystore key under keyAlias. With create false, a missing key throws
     * IllegalStateException("Pair this phone again.") instead of making a new key. A new key could
     * never decrypt a file written with the old one.
     */
    private fun key(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        // Only saveToken passes true, so a key is created only when a fresh token is being stored.
        check(create) { "Pair this phone again." }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    /**
     * The whole write runs under subscriptionKeyLock, so a reader that computes the cached hash
     * cannot interleave with it.
     */
    private fun saveToken(context: Context, token: String) {
        synchronized(subscriptionKeyLock) {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key(true))
            // The file layout depends on a 12-byte IV, because loadToken reads exactly the first
            // 12 bytes back as the IV.
            check(cipher.iv.size == 12)
            val file = credentials(context)
            val output = file.startWrite()
            try {
                // Writes the IV followed by the ciphertext with its 16-byte GCM tag. For a
                // 43-character token that is 12 + 43 + 16 = 71 bytes.
                output.write(cipher.iv + cipher.doFinal(token.toByteArray()))
                file.finishWrite(output)
                // The cache is refreshed only after finishWrite succeeds, so it never holds the
                // hash of a token that failed to save.
                executionSubscriptionKey = subscriptionCacheKey(token)
            } catch (cause: Exception) {
                // failWrite discards the partial write. AtomicFile keeps the previous complete
                // file, so readers see either the old token or the new one.
                file.failWrite(output)
                throw cause
            }
        }
    }

    /**
     * Returns null only when the file is absent. A missing key or a corrupted or tampered file
     * makes the GCM decrypt throw instead of returning null.
     */
    internal fun loadToken(context: Context): String? {
        val file = credentials(context)
        // No file means no link. Callers treat the null as an unpaired phone.
        if (!file.baseFile.exists()) return null
        val data = file.readFully()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Uses a 128-bit tag and the IV stored in the first 12 bytes. The rest of the file is the
        // ciphertext plus its tag.
        cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, data.copyOfRange(0, 12)))
        return String(cipher.doFinal(data.copyOfRange(12, data.size)))
    }

    /**
     * Every call opens and then disconnects its own connection. Success returns the parsed JSON
     * body. Every other outcome throws an IOException, or PortalResponseError for 400, 409 and
     * 503.
     */
    internal fun request(
        path: String,
        method: String,
        body: JSONObject?,
        token: String? = null,
    ): JSONObject {
        val connection = (URL(address + path).openConnection() as HttpsURLConnection)
        return try {
            connection.requestMethod = method
            // Redirects are not followed, so a 3xx response falls through to the generic HTTP
            // error below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = when {
                // Long-poll requests (wait=1, with or without other parameters) get 25 seconds to
                // read, subscription calls 20 seconds, and everything else 8 seconds.
                path.endsWith("wait=1") -> 25_000
                // Only this exact path gets the longer timeout. For example,
                // "/api/device/subscription/redeem" still gets 8 seconds.
                path == "/api/device/subscription" -> 20_000
                else -> 8_000
            }
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val data = body.toString().toByteArray()
                // Fixed-length streaming sends the body with a Content-Length header instead of
                // buffering it in the connection.
                connection.setFixedLengthStreamingMode(data.size)
                connection.outputStream.use { it.write(data) }
            }
            when (connection.responseCode) {
                in 200..299 -> connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
                // The message depends on the path. For example, a 404 on "/api/device/pair"
                // reports an expired code or an unavailable portal.
                404 -> throw IOException(when (path) {
                    "/api/device/pair" -> "Code expired or portal is unavailable."
                    "/api/device/register", "/api/device/my-shop" -> "Shop setup is not available on the portal yet."
                    else -> "Portal sync is unavailable."
                })
                401 -> throw IOException("The portal no longer accepts this device. Unlink it here and pair again.")
                429 -> throw IOException("Too many requests. Try again shortly.")
                // Only the four shop and subscription paths read the portal's "error" text from
                // the error body. Any failure while reading it yields null rather than hiding the
                // HTTP status.
                400, 409, 503 -> {
                    val message = when (path) {
                        "/api/device/register", "/api/device/my-shop",
                        "/api/device/subscription", "/api/device/subscription/redeem" ->
                            runCatching {
                                connection.errorStream?.bufferedReader()?.use {
                                    JSONObject(it.readText()).optString("error").take(200)
                                }
                            }.getOrNull()
                        else -> null
                    }
                    val fallback = "Portal returned HTTP ${connection.responseCode}."
                    // An error text that is missing or blank becomes the fallback. For example, a
                    // 409 with {"error":""} gives "Portal returned HTTP 409.".
                    throw PortalResponseError(connection.responseCode, message?.ifBlank { fallback } ?: fallback)
                }
                else -> throw IOException("Portal returned HTTP ${connection.responseCode}.")
            }
        } finally {
            // Runs on both success and error, including after the body has been read.
            connection.disconnect()
        }
    }

    /**
     * Lets callers read the HTTP status of a 400, 409 or 503 along with the portal's message.
     */
    internal class PortalResponseError(
        val status: Int,
        message: String,
    ) : IOException(message)

    internal fun saveDeviceCredentials(context: Context, result: JSONObject) {
        val deviceToken = result.getString("token")
        /**
         * The token must be exactly 43 characters of letters, digits, '_' or '-'. Any other value
         * is rejected before anything is written.
         */
        val tokenPattern = Regex("[A-Za-z0-9_-]{43}")
        check(tokenPattern.matches(deviceToken)) { "The portal returned invalid device credentials." }
        saveToken(context, deviceToken)
    }

    /**
     * The "devices" and "storefrontOrigin" fields are required, and getJSONArray and getString
     * throw if either is missing. Missing shop fields become "", 0 or false.
     */
    internal fun shopOverview(response: JSONObject): ShopOverview {
        val devices = response.getJSONArray("devices")
        val shop = response.optJSONObject("shop")?.let {
            ShopSettings(
                it.optString("name"),
                it.optString("slug"),
                it.optString("till"),
                it.optString("contact"),
                it.optString("deviceId"),
                it.optInt("sim"),
                it.optBoolean("published"),
            )
        }
        val deviceId = response.optString("deviceId")
        val list = List(devices.length()) { index ->
            val device = devices.getJSONObject(index)
            // offerCount is the length of that device's "offers" array, not a value sent by the
            // portal.
            ShopDevice(device.getString("id"), device.getString("name"), device.getJSONArray("offers").length())
        }
        return ShopOverview(
            shop,
            deviceId,
            list,
            response.getString("storefrontOrigin"),
            response.optBoolean("checkoutEnabled"),
        )
    }

    data class ShopSettings(
        val name: String = "",
        val slug: String = "",
        val till: String = "",
        val contact: String = "",
        val deviceId: String = "",
        val sim: Int = 0,
        val published: Boolean = false,
    )

    data class ShopDevice(
        val id: String,
        val name: String,
        val offerCount: Int,
    )

    /**
     * The device list and the optional shop settings from one portal response, with the storefront
     * origin used to build the public link.
     */
    data class ShopOverview(
        val shop: ShopSettings?,
        val deviceId: String,
        val devices: List<ShopDevice>,
        val storefrontOrigin: String,
        val checkoutEnabled: Boolean,
    ) {
        fun publicLink(): String? {
            val slug = shop?.takeIf { it.published }?.slug?.takeIf(String::isNotBlank) ?: return null
            val origin = Uri.parse(storefrontOrigin)
            if (origin.scheme != "https" || origin.host.isNullOrBlank()) return null
            return origin.buildUpon().appendPath("shop").appendPath(slug).build().toString()
        }
    }

    suspend fun syncWhileOpen(context: Context) {
        // The service is started only when hasLink reports a link, so an unpaired phone makes no
        // portal calls.
        if (hasLink(context)) PortalExecutionService.start(context)
    }

    /**
     * Handles pending requests one at a time, then checks again after 250 ms. A failure waits 3
     * seconds before the next pass.
     */
    internal suspend fun executePortalRequests(context: Context) {
        while (true) try {
            pendingRequests(balanceOnly = true, executionsOnly = true, context = context).forEach {
                runPortalRequest(context, true, it.id, automatic = true, balanceOnly = it.kind == "balance")
            }
            delay(250)
        } catch (exception: CancellationException) {
            throw exception
        } catch (cause: Exception) {
            delay(3_000)
        }
    }

    internal suspend fun syncSnapshots(context: Context) {
        while (true) {
            try {
                pushSnapshot(context)
            } catch (exception: CancellationException) {
                throw exception
            } catch (cause: Exception) {
                // A failed push is retried on the next pass.
            }
            // Poll faster while portal-started purchases are still running.
            val active = ExecutionQueueRegistry.get(context).visibleTransactions().any {
                // Only transactions whose id starts with "portal-" and are still QUEUED or
                // EXECUTING switch the loop to the 1.5-second pace.
                it.id.startsWith("portal-") &&
                    (it.status == TransactionStatus.QUEUED || it.status == TransactionStatus.EXECUTING)
            }
            delay(if (active) 1_500L else 5_000L)
        }
    }

    data class RemoteRequest(
        val id: String,
        val title: String,
        val details: String,
        val kind: String,
    )

    /**
     * Needs a SIM slot of 0 or 1 and a non-negative subscription id in the SIM preferences. It
     * calls refreshAirtimeError on the main thread and treats a null error as success.
     */
    internal suspend fun refreshAirtime(context: Context): Pair<Boolean, String> {
        val simPreferences = context.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE)
        val slot = simPreferences.getInt("slot", -1).takeIf { it in 0..1 }
        val subscriptionId = simPreferences.getInt("subscription_id", -1).takeIf { it >= 0 }
        if (slot == null || subscriptionId == null) return false to "Select an active SIM on the phone."
        val error = withContext(Dispatchers.Main) { refreshAirtimeError(context, slot, subscriptionId) }
        return if (error == null) true to "Airtime balance updated." else false to error
    }

    /**
     * Builds four arrays: transactions, payments, balances and offers. Text fields are cut to
     * fixed lengths and missing values become JSON null.
     */
    internal fun snapshot(context: Context): JSONObject {
        val queue = ExecutionQueueRegistry.get(context)
        val transactions = JSONArray()
        // Extracts the 64-hex message id from transaction ids such as "portal-auto-mpesa-<64
        // hex>-retry-<suffix>". Other ids fall back to the inbox's transactionId map.
        val paymentMessagePattern = Regex("""(?:portal-)?(?:auto-)?mpesa-([0-9a-f]{64})(?:-retry-[0-9a-f-]+)?""")
        // Only the 200 newest visible transactions are sent.
        val rows = queue.visibleTransactions()
            .sortedByDescending { it.createdAt }
            .take(200)
        // Retries of one payment share a message id, so each id's reference is looked up once. A
        // null result is cached too.
        val receiptCache = linkedMapOf<String, String?>()
        MpesaInbox(context).use { inbox ->
            val messageReferences = inbox.list(31)
                .filter { it.transactionId != null }
                .associate { it.transactionId to it.id }
            rows.forEach { transaction ->
                val messageId = paymentMessagePattern.matchEntire(transaction.id)?.groupValues?.get(1)
                    ?: messageReferences[transaction.id]
                val receipt = messageId?.let {
                    if (it !in receiptCache) receiptCache[it] = inbox.paymentReference(it)
                    receiptCache[it]
                }
                transactions.put(
                    JSONObject()
                        .put("id", transaction.id)
                        .put("offer", (queue.snapshot(transaction.id)?.offerName ?: transaction.offerId).take(150))
                        .put("phone", transaction.recipient.take(24))
                        .put("time", eat.format(Instant.ofEpochMilli(transaction.createdAt)))
                        .put("status", transaction.status.name)
                        .put("createdAt", transaction.createdAt)
                        .put("result", transaction.result?.take(240) ?: JSONObject.NULL)
                        .put("retryBlocked", queue.retryBlockReason(transaction.id) ?: JSONObject.NULL)
                        .put("receipt", receipt ?: JSONObject.NULL)
                )
            }
        }
        val payments = JSONArray()
        MpesaInbox(context).use { inbox ->
            inbox.list(31).forEach { message ->
                val amount = inbox.paymentAmount(message.id)?.replace(",", "")?.toDoubleOrNull()
                val reference = inbox.paymentReference(message.id)
                // Messages without a finite amount or a payment reference are left out of the
                // payments list.
                if (amount == null || !amount.isFinite() || reference == null) return@forEach
                val incoming = MpesaInbox.incoming(message.body)
                payments.put(
                    JSONObject()
                        .put("code", reference)
                        .put("amount", amount)
                        .put("status", if (message.transactionId == null) "Unmatched" else "Matched")
                        .put("phone", incoming?.phone ?: JSONObject.NULL)
                        .put("name", incoming?.customerName ?: JSONObject.NULL)
                        .put("channel", incoming?.channel?.name ?: JSONObject.NULL)
                        .put("receivedAt", message.receivedAt)
                        .put("transactionId", message.transactionId ?: JSONObject.NULL)
                        .put("messageId", message.id)
                )
            }
        }
        val balances = JSONArray()
        val simPreferences = context.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE)
        val slot = simPreferences.getInt("slot", -1).takeIf { it in 0..1 }
        val subscriptionId = simPreferences.getInt("subscription_id", -1).takeIf { it >= 0 }
        // Balances are sent only when a valid SIM is selected. For example, slot 0 with
        // subscription id 3 reads "balance_0_3" and "balance_0_3_checked_at", and checkedAt
        // defaults to 0.
        if (slot != null && subscriptionId != null) {
            val balancePreferences = context.getSharedPreferences("bingwa_airtime_balance", Context.MODE_PRIVATE)
            val key = "balance_${slot}_$subscriptionId"
            balances.put(
                JSONObject()
                    .put("sim", "SIM ${slot + 1}")
                    .put("amount", balancePreferences.getString(key, null) ?: JSONObject.NULL)
                    .put("checkedAt", balancePreferences.getLong("${key}_checked_at", 0L))
                    .put("remoteRefresh", true)
            )
        }
        val offers = JSONArray()
        // Must run before route, canStart and preferredSim are used below.
        OfferExecutionSettings.initialize(context)
        // At most 500 catalogue offers are sent.
        OfferCatalogStore(context).all().take(500).forEach { offer ->
            val route = OfferExecutionSettings.route(offer)
            offers.put(
                JSONObject()
                    .put("id", offer.id)
                    .put("name", offer.name.take(150))
                    .put("category", offer.category.name)
                    .put("price", offer.priceKes)
                    .put("validity", offer.validityLabel.take(80))
                    .put("mode", route.mode.name)
                    .put("available", offer.active && OfferExecutionSettings.canStart(offer.id))
                    .put("active", offer.active)
                    .put("preferredSim", OfferExecutionSettings.preferredSim(offer.id)
                        ?: slot?.takeIf { it in 0..1 } ?: 0)
            )
        }
        return JSONObject()
            .put("transactions", transactions)
            .put("payments", payments)
            .put("balances", balances)
            .put("offers", offers)
    }

    /**
     * Same lookup as localSubscriptionKeyForExecution, but on the IO dispatcher. If the token
     * fails to load, the result is null and nothing is cached, so the next call tries again.
     */
    internal suspend fun localSubscriptionKey(context: Context): String? =
        withContext(Dispatchers.IO) {
            synchronized(subscriptionKeyLock) {
                if (!credentials(context).baseFile.isFile) {
                    // A deleted credentials file clears the cache, so an unlinked phone never
                    // reports an old key.
                    executionSubscriptionKey = null
                    null
                } else executionSubscriptionKey
                    ?: runCatching { loadToken(context)?.let { subscriptionCacheKey(it) } }
                        .getOrNull()?.also { executionSubscriptionKey = it }
            }
        }

    // Returns the cached hash of the device token, computing it once and
    // clearing it when the credentials file is gone.
    internal fun localSubscriptionKeyForExecution(context: Context): String? = synchronized(subscriptionKeyLock) {
        if (!credentials(context).baseFile.isFile) {
            executionSubscriptionKey = null
            null
        } else executionSubscriptionKey
            ?: runCatching { loadToken(context)?.let { subscriptionCacheKey(it) } }
                .getOrNull()?.also { executionSubscriptionKey = it }
    }

    /**
     * Hashes the token's bytes with SHA-256 and writes each of the 32 bytes as two lowercase hex
     * digits, giving a 64-character key.
     */
    internal fun subscriptionCacheKey(token: String): String =
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
