package co.belrovik.automation.engine.portal

import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import co.belrovik.automation.engine.execution.ExecutionQueueRegistry
import co.belrovik.automation.engine.execution.Transaction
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

object OnlinePortal {
    const val address = "https://portal.example"
    const val myShopAddress = "$address/my-shop"

    private val shopRecipient = Regex("(?:\\+?254|0)[17][0-9]{8}")

    private val lock = Mutex()
    private const val shopReceiptsPath = "/api/device/shop-receipts"
    private const val shopReservationsPath = "/api/device/shop-receipts/reservations"
    private const val keyAlias = "bingwa_online_portal_v1"

    // Guards the credentials file and the cached subscription key.
    private val subscriptionKeyLock = Any()
    /**
     * Read and written only under subscriptionKeyLock.
     */
    private var executionSubscriptionKey: String? = null

    // Portal times are always written in East Africa Time, whatever the phone's zone.
    private val eat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm 'EAT'", Locale.ENGLISH)
            .withZone(ZoneId.of("Africa/Nairobi"))

    /**
     * Kept in the no-backup directory, so backups never carry the encrypted token.
     */
    private fun credentials(context: Context) = AtomicFile(File(context.noBackupFilesDir, "portal-credentials"))

    /**
     * Returns the existing key when present. Only saveToken passes create = true.
     */
    private fun key(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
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

    private fun saveToken(context: Context, token: String) {
        synchronized(subscriptionKeyLock) {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key(true))
            // The keystore picks the IV. loadToken always slices exactly 12 bytes, so any other IV
            // length would make the saved file unreadable.
            check(cipher.iv.size == 12)
            val file = credentials(context)
            val output = file.startWrite()
            try {
                output.write(cipher.iv + cipher.doFinal(token.toByteArray()))
                file.finishWrite(output)
                // The cached hash changes only after finishWrite succeeds, so a failed write keeps
                // the old file and the old cache key together.
                executionSubscriptionKey = subscriptionCacheKey(token)
            } catch (cause: Exception) {
                file.failWrite(output)
                throw cause
            }
        }
    }

    private fun loadToken(context: Context): String? {
        val file = credentials(context)
        // No file means no link. Callers turn the null into an empty bearer token.
        if (!file.baseFile.exists()) return null
        val data = file.readFully()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // File layout is the 12-byte IV followed by the ciphertext with its 128-bit tag.
        // key(false) throws "Pair this phone again." when the keystore key is gone, rather than
        // creating a key that could not decrypt the file.
        cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, data.copyOfRange(0, 12)))
        return String(cipher.doFinal(data.copyOfRange(12, data.size)))
    }

    private fun request(
        path: String,
        method: String,
        body: JSONObject?,
        token: String? = null,
    ): JSONObject {
        val connection = (URL(address + path).openConnection() as HttpsURLConnection)
        return try {
            connection.requestMethod = method
            // Redirects are not followed, so any 3xx response ends in the generic HTTP error
            // below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = when {
                // Long-poll requests get 25 seconds to read, subscription calls 20 seconds, and
                // everything else 8 seconds.
                path.endsWith("?wait=1") -> 25_000
                path == "/api/device/subscription" -> 20_000
                else -> 8_000
            }
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val data = body.toString().toByteArray()
                // The exact body length is set before writing, so the body is sent with a fixed
                // length instead of being buffered or chunked.
                connection.setFixedLengthStreamingMode(data.size)
                connection.outputStream.use { it.write(data) }
            }
            when (connection.responseCode) {
                in 200..299 -> connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
                404 -> throw IOException(when (path) {
                    "/api/device/pair" -> "Code expired or portal is unavailable."
                    "/api/device/register", "/api/device/my-shop" -> "Shop setup is not available on the portal yet."
                    else -> "Portal sync is unavailable."
                })
                401 -> throw IOException("The portal no longer accepts this device. Unlink it here and pair again.")
                429 -> throw IOException("Too many requests. Try again shortly.")
                // Only the shop and subscription paths surface the portal's "error" text, cut to
                // 200 characters. A blank or unreadable body falls back to the HTTP status
                // message.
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
                    throw PortalResponseError(connection.responseCode, message?.ifBlank { fallback } ?: fallback)
                }
                else -> throw IOException("Portal returned HTTP ${connection.responseCode}.")
            }
        } finally {
            // Runs on success and on every thrown error.
            connection.disconnect()
        }
    }

    private class PortalResponseError(
        val status: Int,
        message: String,
    ) : IOException(message)

    suspend fun hasLink(context: Context): Boolean = withContext(Dispatchers.IO) {
        credentials(context).baseFile.exists()
    }

    suspend fun pair(context: Context, code: String) {
        withContext(Dispatchers.IO) {
            val linkCode = PortalParser.normalizedLinkCode(code)
            // The code is normalised before sending. An empty result is rejected locally without a
            // request.
            if (linkCode.isNullOrEmpty()) throw IOException("Enter the 8-character sign-in code.")
            val result = request(
                "/api/device/pair",
                "POST",
                JSONObject().put("code", linkCode)
            )
            saveDeviceCredentials(context, result)
        }
    }

    suspend fun registerAgent(
        context: Context,
        name: String,
        email: String,
        phone: String,
        password: String,
    ) {
        withContext(Dispatchers.IO) {
            val result = request(
                "/api/device/register",
                "POST",
                JSONObject()
                    .put("name", name)
                    .put("email", email)
                    .put("phone", phone)
                    .put("password", password)
            )
            saveDeviceCredentials(context, result)
        }
    }

    private fun saveDeviceCredentials(context: Context, result: JSONObject) {
        val deviceToken = result.getString("token")
        val tokenPattern = Regex("[A-Za-z0-9_-]{43}")
        // The format is checked before saving, so rejected credentials leave any existing link
        // untouched.
        check(tokenPattern.matches(deviceToken)) { "The portal returned invalid device credentials." }
        saveToken(context, deviceToken)
    }

    private fun shopOverview(response: JSONObject): ShopOverview {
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

    data class ShopOverview(
        val shop: ShopSettings?,
        val deviceId: String,
        val devices: List<ShopDevice>,
        val storefrontOrigin: String,
        val checkoutEnabled: Boolean,
    ) {
        fun publicLink(): String? {
            // The link exists only for a published shop with a non-blank slug and an https origin
            // with a host. "shop" and the slug are appended as encoded path segments.
            val slug = shop?.takeIf { it.published }?.slug?.takeIf(String::isNotBlank) ?: return null
            val origin = Uri.parse(storefrontOrigin)
            if (origin.scheme != "https" || origin.host.isNullOrBlank()) return null
            return origin.buildUpon().appendPath("shop").appendPath(slug).build().toString()
        }
    }

    suspend fun loadShop(context: Context, syncOffers: Boolean = false): ShopOverview =
        withContext(Dispatchers.IO) {
            shopOverview(request(
                "/api/device/my-shop",
                "POST",
                if (syncOffers) JSONObject().put("offers", snapshot(context).getJSONArray("offers")) else null,
                loadToken(context).orEmpty(),
            ))
        }

    suspend fun saveShop(context: Context, shop: ShopSettings): ShopOverview =
        withContext(Dispatchers.IO) {
            shopOverview(request(
                "/api/device/my-shop",
                "PUT",
                JSONObject()
                    .put("name", shop.name)
                    .put("slug", shop.slug)
                    .put("till", shop.till)
                    .put("contact", shop.contact)
                    .put("sim", shop.sim)
                    .put("defaultDevice", shop.deviceId.ifBlank { null })
                    .put("published", shop.published),
                loadToken(context).orEmpty(),
            ))
        }

    // The local link is removed even when the portal cannot be reached.
    suspend fun unlink(context: Context): Boolean = withContext(Dispatchers.IO) {
        // The token is read before the file is deleted so the unlink call can still authenticate.
        // The result reports only whether the portal call succeeded.
        val token = loadToken(context)
        synchronized(subscriptionKeyLock) {
            credentials(context).delete()
            executionSubscriptionKey = null
        }
        // The local link is already gone at this point, whatever this call returns.
        runCatching {
            request("/api/device/unlink", "POST", null, token.orEmpty())
        }.isSuccess
    }

    suspend fun sync(context: Context): Boolean = withContext(Dispatchers.IO) {
        request("/api/device/sync", "POST", snapshot(context), loadToken(context).orEmpty())
        true
    }

    suspend fun syncWhileOpen(context: Context) {
        if (hasLink(context)) PortalExecutionService.start(context)
    }

    suspend fun runBackground(context: Context) {
        coroutineScope {
            launch { executePortalRequests(context) }
            launch { syncSnapshots(context) }
            launch { routeShopReceipts(context) }
        }
    }

    private suspend fun syncShopReservations(context: Context) {
        withContext(Dispatchers.IO) {
            val token = loadToken(context).orEmpty()
            val claims = request("$shopReservationsPath/claim", "POST", null, token)
            val claimed = claims.optJSONArray("ids") ?: JSONArray()
            val idPattern = Regex("[0-9a-f-]{8,80}")
            val ids = (0 until claimed.length()).mapNotNull { index ->
                claimed.optString(index).takeIf { idPattern.matches(it) }
            }.take(50)
            // Only well-formed ids are used, at most 50 per pass. With none there is nothing to
            // ack or release.
            if (ids.isEmpty()) return@withContext 0
            val released = JSONArray()
            var applied = 0
            for (id in ids) {
                // If the foreground cannot be acquired, the id goes to the release list rather
                // than being acked.
                val error = context.acquireMpesaFromForeground("Receive".take(80))
                if (error == null) {
                    try {
                        coroutineScope {
                            var keepAlive: Job? = null
                            try {
                                // The heartbeat loop never ends by itself, and coroutineScope
                                // waits for its children, so it must be cancelled in the finally
                                // below or this scope would never return. It pings every 20
                                // seconds while the ack is in flight, and a failed heartbeat is
                                // ignored.
                                keepAlive = launch {
                                    while (true) {
                                        delay(20_000)
                                        runCatching {
                                            request("$shopReservationsPath/$id/heartbeat", "POST", null, token)
                                        }
                                    }
                                }
                                request("$shopReservationsPath/$id/ack", "POST", null, token)
                                applied++
                            } catch (cause: Exception) {
                                // An unacknowledged reservation is left to the portal.
                            } finally {
                                keepAlive?.cancel()
                            }
                        }
                    } finally {
                        // Release runs only after a successful acquire, whether or not the ack
                        // succeeded.
                        context.releaseMpesaFromForeground()
                    }
                    // Handled ids, acked or not, are never added to the release list.
                    continue
                }
                // Hand back reservations that could not be applied on this phone.
                released.put(id)
            }
            if (released.length() > 0) {
                request("$shopReservationsPath/release", "POST", JSONObject().put("ids", released),
                    token)
            }
            applied
        }
    }

    suspend fun activateShopPayments(context: Context) {
        withContext(Dispatchers.IO) {
            request("$shopReceiptsPath/enable", "POST", null,
                loadToken(context).orEmpty())
        }
    }

    private suspend fun routeShopReceipts(context: Context) {
        withContext(Dispatchers.IO) {
            val token = loadToken(context).orEmpty()
            val pending = request("$shopReceiptsPath/pending", "GET", null, token)
            val receipts = pending.optJSONArray("receipts") ?: return@withContext 0
            var sharesReceipts = false
            var sent = 0
            for (index in 0 until receipts.length()) {
                val receipt = receipts.getJSONObject(index)
                val code = receipt.optString("code").uppercase().take(24)
                // Codes outside 10 to 24 uppercase letters or digits are skipped without telling
                // the portal.
                if (!code.matches(Regex("[A-Z0-9]{10,24}"))) continue
                val customerPhone = receipt.optString("customerPhone").filter(Char::isDigit).take(24)
                // A receipt with no customer digits needs no local payment routing, so it is
                // reported as sent straight away.
                if (customerPhone.isBlank()) {
                    sharesReceipts = true
                    request("$shopReceiptsPath/$code/sent", "POST", null, token)
                    sent++
                    continue
                }
                // Each receipt is queued under three event ids. For code "QWE1234567" these are
                // "mpesa-QWE1234567", "mpesa-QWE1234567-portal-7" and
                // "mpesa-QWE1234567-portal-59".
                for (suffix in intArrayOf(0, 7, 59)) {
                    val eventId = if (suffix == 0) code else "$code-portal-$suffix"
                    queueByEventId.put(QueuedPayment("mpesa-$eventId", customerPhone))
                }
                request("$shopReceiptsPath/$code/queued", "POST",
                    JSONObject().put("clientReceiptId", code), token)
                sharesReceipts = true
            }
            // The payment service starts if any receipt was sent or queued on this pass.
            if (sharesReceipts) context.startPaymentForegroundService()
            // Only receipts with no customer phone count here; queued receipts are not included in
            // the returned number.
            sent
        }
    }

    private suspend fun executePortalRequests(context: Context) {
        // Cancellation is rethrown so the loop stops with its scope. Any other failure backs off
        // for 3 seconds before polling again.
        while (true) try {
            pendingRequests(context, executionsOnly = true).forEach {
                handleRequest(context, it.id, true, automatic = true, balanceOnly = it.kind == "balance")
            }
            delay(250)
        } catch (exception: CancellationException) {
            throw exception
        } catch (cause: Exception) {
            delay(3_000)
        }
    }

    private suspend fun syncSnapshots(context: Context) {
        while (true) {
            try {
                sync(context)
            } catch (exception: CancellationException) {
                throw exception
            } catch (cause: Exception) {
                // A failed push is retried on the next pass.
            }
            // Poll faster while portal-started purchases are still running.
            val active = ExecutionQueueRegistry.get(context).visibleTransactions().any {
                // Only portal-started purchases that are still queued or executing switch polling
                // from 5 seconds to 1.5 seconds.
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

    suspend fun pendingRequests(
        context: Context,
        executionsOnly: Boolean = false,
        balanceOnly: Boolean = false,
    ): List<RemoteRequest> = withContext(Dispatchers.IO) {
        /**
         * The wait=1 suffix selects the 25-second read timeout in request.
         */
        val result = request("/api/device/requests?wait=1", "GET", null, loadToken(context).orEmpty())
        val array = result.optJSONArray("requests") ?: return@withContext emptyList()
        val idPattern = Regex("[0-9a-f-]{8,80}")
        (0 until array.length()).mapNotNull { index ->
            val item = array.getJSONObject(index)
            val kind = item.optString("kind")
            val details = if (kind == "balance") {
                "Refresh this SIM's airtime balance on the phone."
            } else {
                val offer = item.optString("offerName").ifBlank { item.optString("offerId") }
                "Buy $offer for ${item.optString("recipient")}."
            }
            val id = item.optString("id")
            // executionsOnly drops balance requests, balanceOnly keeps only them, and ids must
            // match the same pattern handleRequest checks.
            if ((!executionsOnly || kind != "balance") &&
                (!balanceOnly || kind == "balance") &&
                idPattern.matches(id)) {
                RemoteRequest(id, item.optString("title"), details, kind)
            } else null
        }
    }

    suspend fun handleRequest(
        context: Context,
        id: String,
        approve: Boolean,
        automatic: Boolean = false,
        balanceOnly: Boolean = false,
    ): String = withContext(Dispatchers.IO) {
        // The id is checked here because it is placed in a URL path further down.
        if (!Regex("[0-9a-f-]{8,80}").matches(id)) return@withContext "This portal request is not valid."
        val token = loadToken(context).orEmpty()
        val response = request("/api/device/requests/respond", "POST", JSONObject()
            .put("id", id)
            .put("approve", approve), token)
        val portalRequest = response.optJSONObject("request")
        val kind = portalRequest?.optString("kind")
        // An approved balance request refreshes airtime and reports the result. A rejected one
        // falls through to the reject branch.
        if (approve && kind == "balance") {
            val result = refreshAirtime(context)
            request("/api/device/requests/$id/result", "POST", JSONObject()
                .put("status", if (result.first) "completed" else "failed")
                .put("message", result.second).put("airtime", true), token)
            return@withContext if (result.first) result.second else "Airtime balance needs the phone's attention."
        }
        if (!approve) return@withContext "Request rejected"
        if (portalRequest == null || kind != "execution") return@withContext "Execution cannot be queued from this portal request."
        // This only checks that the transaction parses; the parsed value is not used.
        runCatching { Transaction.fromJSON(portalRequest.optJSONObject("transaction")) }
            .getOrElse { return@withContext "Execution cannot be queued from this portal request." }
        val queued = context.enqueuePortalExecution(portalRequest)?.first
            ?: return@withContext "Invalid portal request"
        ExecutionQueueRegistry.get(context).refresh()
        request("/api/device/requests/$id/result", "POST", JSONObject().put("accepted", true).put("transactionId", queued.id), token)
        // Manual approvals, and runs where balanceOnly is set, start the execution service here.
        // Other automatic runs do not start it.
        if (!automatic || balanceOnly) PortalExecutionService.start(context)
        "Queued ${queued.id}"
    }

    private suspend fun refreshAirtime(context: Context): Pair<Boolean, String> {
        val properties = context.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE)
        // Only slots 0 and 1 and non-negative subscription ids count as a selected SIM.
        val slot = properties.getInt("slot", -1).takeIf { it in 0..1 }
        val subscriptionId = properties.getInt("subscription_id", -1).takeIf { it >= 0 }
        if (slot == null || subscriptionId == null) return false to "Select an active SIM on the phone."
        // The airtime refresh runs on the main thread.
        val error = withContext(Dispatchers.Main) { context.refreshAirtimeError(slot, subscriptionId) }
        return if (error == null) true to "Airtime balance updated." else false to error
    }

    suspend fun subscription(context: Context): JSONObject = withContext(Dispatchers.IO) {
        request("/api/device/subscription", "GET", null, loadToken(context).orEmpty())
    }

    private fun snapshot(context: Context): JSONObject {
        val queue = ExecutionQueueRegistry.get(context)
        val transactions = JSONArray()
        // Transaction ids that embed a 64-hex message id are matched directly. Any other id falls
        // back to the inbox's transactionId mapping.
        val paymentMessagePattern = Regex("""(?:portal-)?(?:auto-)?mpesa-([0-9a-f]{64})(?:-retry-[0-9a-f-]+)?""")
        val rows = queue.visibleTransactions()
            .sortedByDescending { it.createdAt }
            .take(200)
        // Memoises paymentReference per message id, including null results, because the check is
        // on key presence rather than value.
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
                // Payments without a parseable finite amount or a reference are skipped.
                // "1,250.00" becomes 1250.0 after the commas are removed.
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
        OfferExecutionSettings.initialize(context)
        // At most 500 offers are sent.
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

    suspend fun cachedSubscriptionCodes(context: Context): JSONObject =
        withContext(Dispatchers.IO) {
            val token = loadToken(context).orEmpty()
            val freshness = context.getSharedPreferences("bingwa_portal_ussd", Context.MODE_PRIVATE)
            val subscription = request("/api/device/subscription", "GET", null, token)
            val entitlement = subscription.optJSONObject("entitlement")
            val active = entitlement != null && entitlement.optString("status") == "active" &&
                entitlement.optInt("rank") >= 2
            val updatedAt = subscription.optLong("updatedAt")
            // Codes are withheld unless the entitlement is active with rank 2 or more, and
            // updatedAt is positive, at most two minutes ahead of the phone clock, and not older
            // than the stored timestamp for this token.
            if (!active || updatedAt <= 0L || updatedAt > System.currentTimeMillis() + 120_000L ||
                updatedAt < freshness.getLong("${subscriptionCacheKey(token)}_updated_at", 0L)) {
                return@withContext JSONObject().put("entitlement", entitlement).put("codes", JSONArray())
            }
            val cached = OfferExecutionSettings.cachedSubscriptionCodes(
                context, false, subscriptionCacheKey(token))
            val codes = JSONArray()
            // The utility balance entry appears only when a cached utility balance exists.
            cached.utilityBalance?.let {
                codes.put(JSONObject()
                    .put("id", "utility-balance")
                    .put("title", "Utility Balance")
                    .put("badge", PortalSubscriptionUssd.baseCode.take(12))
                    .put("code", PortalSubscriptionUssd.baseCode))
            }
            PortalSubscriptionUssd.menuCodes.forEach { (id, title, code) ->
                codes.put(JSONObject().put("id", id).put("title", title).put("badge", code.take(12)).put("code", code))
            }
            JSONObject().put("entitlement", entitlement).put("codes", codes)
        }

    /**
     * Same rule as localSubscriptionKeyForExecution, but run on the IO dispatcher.
     */
    internal suspend fun localSubscriptionKey(context: Context): String? =
        withContext(Dispatchers.IO) {
            synchronized(subscriptionKeyLock) {
                if (!credentials(context).baseFile.isFile) {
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

    suspend fun subscriptionCodes(context: Context, code: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val id = code?.let(PortalParser::subscriptionCodeId)
            if (code != null && id == null) throw IOException("Choose one of the hosted opener codes.")
            val token = loadToken(context).orEmpty()
            val key = subscriptionCacheKey(token)
            PortalSubscriptionAccess.assertFresh(
                context.getSharedPreferences("bingwa_portal_ussd", Context.MODE_PRIVATE),
                key,
                System.currentTimeMillis(),
                id == "utility-balance",
            )
            val result = request(
                "/api/device/subscription",
                "POST",
                JSONObject().put("code", id),
                token)
            val entitlement = result.optJSONObject("entitlement")
            // Same rule as the cached path: status "active" and rank 2 or more.
            if (entitlement == null || entitlement.optString("status") != "active" || entitlement.optInt("rank") < 2) {
                throw IOException("Bingwa Subscription is inactive or does not allow USSD access.")
            }
            result
        }

    /**
     * Lowercase hex SHA-256 of the token, always 64 characters. It keys preferences per device
     * link without storing the raw token.
     */
    private fun subscriptionCacheKey(token: String): String =
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
            .joinToString("") { "%02x".format(it) }

    suspend fun listSignatures(context: Context): List<OfferCatalogStore.SignatureOffer> =
        withContext(Dispatchers.IO) {
            OfferSignatureStore(context).savedSignatures()
        }

    suspend fun downloadSignatures(context: Context, offerId: String? = null): Int =
        withContext(Dispatchers.IO) {
            val result = request("/api/device/signatures", "POST",
                offerId?.let { JSONObject().put("offerId", it) }, loadToken(context).orEmpty())
            val array = result.getJSONArray("signatures")
            OfferSignatureStore(context).install((0 until array.length()).map { index ->
                OfferSignatureImport.fromJSON(array.getJSONObject(index))
            })
        }
}
