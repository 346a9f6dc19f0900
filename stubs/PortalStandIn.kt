/*
 * STAND-IN, not the real thing: the online portal the app links to (OnlinePortal.address), for the
 * app's runs and tests on this machine, where the real portal can't be had. An HTTPS server from the
 * JDK alone (com.sun.net.httpserver) on 127.0.0.1 only, with a self-signed certificate for 127.0.0.1
 * that the JDK's keytool makes at start; all state is in memory. It serves the device API the app
 * calls: pairing by sign-in code, agent accounts, device tokens (43 url-safe characters), snapshots,
 * one web shop per account, commands for a device with claim, finish and decline, shop payment
 * reservations and receipt verification, and the offer signature library of
 * stubs/portal_signatures.json. Subscription is licensing and is never granted here: the codes
 * answer no access and every redeem is refused. Requests of its own, besides the device API:
 *   POST /stand-in/sign-in-codes  {email?}                 a new sign-in code (also printed)
 *   POST /stand-in/commands       {kind, payload, device?} a command for a device (default: the last paired)
 *   GET  /stand-in/state                                   what it holds
 *   GET  /shop/<slug>, POST /shop/<slug>/orders {offer, phone}   the storefront: a customer's order,
 *                                                          whose payment the shop's phone then verifies
 * The app trusts its certificate only in runs and tests: AppTestSupport.portal().
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves each HTTPS request through handle, which parses the body as JSON and runs route under the
 * one lock, turning JSON and other runtime exceptions into a 400 reply. Route answers pairing,
 * registration, the signature library, its own control paths and the storefront without a token,
 * then finds the calling device by its bearer token and works on that device and its account. A
 * command poll awaits the lock's condition, which frees the lock until queueCommand or reset
 * signals or the deadline passes. Start must run before trust, which reads the certificate start
 * generated.
 */
object PortalStandIn {
    class Account(val name: String, val email: String, val phone: String, val password: String) {
        var shop: JSONObject? = null
    }

    class Device(val id: String, val name: String, val token: String, val account: Account) {
        var snapshot: JSONObject? = null
    }

    class Command(val id: String, val device: Device, val kind: String, val payload: JSONObject) {
        var state = "pending"
        var accepted: Boolean? = null
        var result: String? = null
    }

    class Order(val id: String, val account: Account, val paymentPhone: String, val amountMinor: Long, val from: Long, val until: Long) {
        var receipt: String? = null
        var reserved = false
    }

    private const val PASSWORD = "stand-in"
    private val kenyan = Regex("""(?:\+?254|0)([17]\d{8})""")
    private val random = SecureRandom()
    /** Guards all state; long polls wait on [queued] for a command. */
    private val lock = ReentrantLock()
    private val queued = lock.newCondition()
    private val accounts = mutableListOf<Account>()
    private val codes = mutableMapOf<String, Pair<Account, Long>>()
    private val devices = mutableListOf<Device>()
    private val commands = mutableListOf<Command>()
    private val orders = mutableListOf<Order>()
    private val receipts = mutableMapOf<String, String>()
    private val catalogue by lazy { javaClass.getResource("/portal_signatures.json")!!.readText() }
    private var keys: KeyStore? = null
    var address = ""
        private set

    /** Starts the server once per JVM and returns its address. */
    @Synchronized
    fun start(): String {
        if (keys != null) return address
        val file = File.createTempFile("portal-stand-in", ".p12").apply { delete(); deleteOnExit() }
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "portal",
            "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASSWORD,
        ).redirectErrorStream(true).start()
        check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
        val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, PASSWORD.toCharArray()) }.keyManagers, null, null)
        })
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool { Thread(it, "portal-stand-in").apply { isDaemon = true } }
        server.start()
        address = "https://127.0.0.1:${server.address.port}"
        keys = store
        reset()
        println("Portal stand-in (stubs/PortalStandIn.kt) at $address")
        return address
    }

    /** An SSL context that trusts this stand-in's certificate and nothing else. */
    fun trust(): SSLContext {
        val trusted = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("portal", checkNotNull(keys) { "Start the stand-in first." }.getCertificate("portal"))
        }
        return SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(null, TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trusted) }.trustManagers, null)
        }
    }

    /** A fresh portal: only the stand-in agent's account, no devices, codes, commands or orders. */
    fun reset() = lock.withLock {
        listOf(accounts, devices, commands, orders).forEach { it.clear() }
        codes.clear()
        receipts.clear()
        accounts += Account("Stand-in agent", "agent@stand-in.example", "0712345678", "stand-in-password")
        queued.signalAll()
    }

    fun devices(): List<Device> = lock.withLock { devices.toList() }

    /** A single-use sign-in code for the account, valid 15 minutes, printed for the operator. */
    fun issueCode(email: String = "agent@stand-in.example"): String = lock.withLock {
        val account = accounts.first { it.email == email }
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = String(CharArray(8) { alphabet[random.nextInt(alphabet.length)] })
        codes[code] = account to System.currentTimeMillis()
        println("Portal stand-in sign-in code for ${account.email}: $code")
        code
    }

    /** A command for [device], by default the phone paired last. */
    fun queueCommand(kind: String, payload: JSONObject, device: Device? = null): Command = lock.withLock {
        Command(UUID.randomUUID().toString(), device ?: devices.last(), kind, payload).also {
            commands += it
            queued.signalAll()
        }
    }

    /** A customer's order at the published shop [slug]: the offer's price is reserved for 15 minutes. */
    fun order(slug: String, offerId: String, phone: String): Order = lock.withLock {
        val account = accounts.first { it.shop?.optString("slug") == slug && it.shop!!.optBoolean("published") }
        val offer = shopOffers(account).first { it.getString("id") == offerId }
        val now = System.currentTimeMillis()
        Order(UUID.randomUUID().toString(), account, "0" + kenyan.matchEntire(phone)!!.groupValues[1], offer.getLong("price") * 100, now, now + 15 * 60_000)
            .also { orders += it }
    }

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            lock.withLock { route(exchange.requestMethod, exchange.requestURI, exchange.requestHeaders.getFirst("Authorization"), body) }
        } catch (invalid: JSONException) {
            400 to error(invalid.message ?: "Invalid request.")
        } catch (invalid: RuntimeException) {
            400 to error("Invalid request.")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private val ok get() = 200 to JSONObject()

    private fun route(method: String, uri: URI, auth: String?, body: JSONObject): Pair<Int, JSONObject> {
        val path = uri.path
        val query = uri.query.orEmpty().split('&').toSet()
        val storefront = Regex("/shop/([a-z0-9-]+)(/orders)?").matchEntire(path)
        when {
            method == "POST" && path == "/api/device/pair" -> {
                val account = codes.remove(body.optString("code"))
                    ?.takeIf { System.currentTimeMillis() - it.second < 15 * 60_000 }?.first ?: return 404 to error("Unknown or expired code.")
                return 200 to JSONObject().put("token", link(account, body.optString("name")).token)
            }
            method == "POST" && path == "/api/device/register" -> return register(body)
            method == "GET" && path == "/api/signature-offers" -> return 200 to JSONObject(catalogue)
            method == "POST" && path == "/stand-in/sign-in-codes" ->
                return 200 to JSONObject().put("code", issueCode(body.optString("email").ifBlank { accounts.first().email }))
            method == "POST" && path == "/stand-in/commands" -> {
                val device = devices.lastOrNull { body.optString("device").ifBlank { it.id } == it.id } ?: return 404 to error("No such device.")
                return 200 to JSONObject().put("id", queueCommand(body.getString("kind"), body.optJSONObject("payload") ?: JSONObject(), device).id)
            }
            method == "GET" && path == "/stand-in/state" -> return 200 to state()
            storefront != null -> {
                val account = accounts.firstOrNull { it.shop?.optString("slug") == storefront.groupValues[1] && it.shop!!.optBoolean("published") }
                    ?: return 404 to error("No such shop.")
                return when {
                    method == "GET" && storefront.groupValues[2].isEmpty() ->
                        200 to JSONObject(account.shop.toString()).put("offers", JSONArray(shopOffers(account)))
                    method == "POST" && storefront.groupValues[2].isNotEmpty() ->
                        order(storefront.groupValues[1], body.getString("offer"), body.getString("phone"))
                            .let { 200 to JSONObject().put("id", it.id).put("amountMinor", it.amountMinor) }
                    else -> 404 to error("Not found.")
                }
            }
        }
        val device = devices.firstOrNull { auth == "Bearer ${it.token}" } ?: return 401 to error("Unknown device.")
        val account = device.account
        return when ("$method $path") {
            "PUT /api/device/snapshot" -> {
                device.snapshot = body
                ok
            }
            "GET /api/device/my-shop" -> 200 to overview(device)
            "PUT /api/device/my-shop" -> saveShop(device, body)
            "GET /api/device/commands" -> 200 to JSONObject().put("commands", poll(device, "executions=1" in query, "balance=1" in query))
            "POST /api/device/command" -> command(device, body)
            // Licensing: no access is ever granted and no code is ever accepted.
            "GET /api/device/subscription", "GET /api/device/subscription/codes" ->
                200 to JSONObject().put("exempt", false).put("expiresAt", 0)
            "POST /api/device/subscription/redeem" -> 400 to error("This code can't be redeemed.")
            "GET /api/device/shop-receipts" ->
                200 to JSONObject().put("enabled", verifies(device)).put("serverTime", System.currentTimeMillis())
            "POST /api/device/shop-receipts" -> receipt(device, body)
            "GET /api/device/shop-receipts/reservations" -> 200 to JSONObject()
                .put("enabled", verifies(device)).put("serverTime", System.currentTimeMillis())
                .put("orders", JSONArray(orders.filter { it.account === account && it.receipt == null }.takeIf { verifies(device) }.orEmpty().map {
                    JSONObject().put("id", it.id).put("paymentPhone", it.paymentPhone).put("amountMinor", it.amountMinor)
                        .put("from", it.from).put("until", it.until)
                }))
            "POST /api/device/shop-receipts/reservations" -> {
                val ids = body.getJSONArray("ids").let { ids -> List(ids.length(), ids::getString) }
                orders.filter { it.account === account && it.id in ids }.forEach { it.reserved = true }
                ok
            }
            else -> 404 to error("Not found.")
        }
    }

    private fun link(account: Account, name: String): Device {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        return Device(UUID.randomUUID().toString(), name.ifBlank { "Phone" }, token, account).also { devices += it }
    }

    private fun register(body: JSONObject): Pair<Int, JSONObject> {
        val email = body.optString("email").lowercase()
        return when {
            body.optString("name").isBlank() -> 400 to error("Enter your name.")
            !Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email) -> 400 to error("Enter a valid email address.")
            !kenyan.matches(body.optString("phone")) -> 400 to error("Enter a Kenyan phone number.")
            body.optString("password").length < 8 -> 400 to error("Use a password of at least 8 characters.")
            accounts.any { it.email == email } -> 409 to error("An account with this email already exists.")
            else -> {
                val account = Account(body.getString("name"), email, body.getString("phone"), body.getString("password"))
                accounts += account
                200 to JSONObject().put("token", link(account, body.optString("deviceName")).token)
            }
        }
    }

    /** The offers the shop sells: those its phone reported available in its last snapshot. */
    private fun shopOffers(account: Account): List<JSONObject> {
        val device = devices.firstOrNull { it.id == account.shop?.optString("deviceId") } ?: return emptyList()
        return offersOf(device)
    }

    private fun offersOf(device: Device): List<JSONObject> {
        val offers = device.snapshot?.optJSONArray("offers") ?: return emptyList()
        return List(offers.length(), offers::getJSONObject).filter { it.optBoolean("available") }
    }

    private fun checkout(account: Account) = account.shop?.optBoolean("published") == true && account.shop!!.optString("till").isNotBlank()

    /** Only the phone chosen to serve a shop with checkout verifies its payments. */
    private fun verifies(device: Device) = checkout(device.account) && device.account.shop!!.optString("deviceId") == device.id

    private fun overview(device: Device): JSONObject = JSONObject()
        .put("shop", device.account.shop ?: JSONObject.NULL)
        .put("deviceId", device.id)
        .put("devices", JSONArray(devices.filter { it.account === device.account }.map {
            JSONObject().put("id", it.id).put("name", it.name).put("offers", JSONArray(offersOf(it)))
        }))
        .put("storefrontOrigin", address)
        .put("checkoutEnabled", checkout(device.account))

    private fun saveShop(device: Device, body: JSONObject): Pair<Int, JSONObject> {
        val slug = body.optString("slug")
        val deviceId = body.optString("deviceId")
        val published = body.optBoolean("published")
        return when {
            body.optString("name").isBlank() -> 400 to error("Enter the shop's name.")
            !Regex("[a-z0-9](?:[a-z0-9-]{1,38}[a-z0-9])").matches(slug) -> 400 to error("The link name takes 3 to 40 lower-case letters, digits or dashes.")
            accounts.any { it !== device.account && it.shop?.optString("slug") == slug } -> 409 to error("This link name is taken.")
            deviceId.isNotEmpty() && devices.none { it.id == deviceId && it.account === device.account } -> 400 to error("Choose a phone of this account.")
            body.optInt("sim", -1) !in 0..1 -> 400 to error("Choose SIM 1 or SIM 2.")
            published && !Regex("\\d{5,7}").matches(body.optString("till")) -> 400 to error("Enter the till number before publishing.")
            else -> {
                device.account.shop = JSONObject().put("name", body.getString("name")).put("slug", slug)
                    .put("till", body.optString("till")).put("contact", body.optString("contact"))
                    .put("deviceId", deviceId).put("sim", body.getInt("sim")).put("published", published)
                200 to overview(device)
            }
        }
    }

    /** Holds the poll up to 5 s (under the app's shortest read timeout) until a command is queued. */
    private fun poll(device: Device, executions: Boolean, balance: Boolean): JSONArray {
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            val ready = commands.filter { it.device === device && it.state == "pending" && (!executions || balance || it.kind != "balance") }
            val left = deadline - System.currentTimeMillis()
            if (ready.isNotEmpty() || left <= 0) {
                return JSONArray(ready.map { JSONObject().put("id", it.id).put("kind", it.kind).put("payload", it.payload) })
            }
            queued.await(left, TimeUnit.MILLISECONDS)
        }
    }

    private fun command(device: Device, body: JSONObject): Pair<Int, JSONObject> {
        val command = commands.firstOrNull { it.id == body.optString("id") && it.device === device } ?: return 404 to error("No such command.")
        val action = body.optString("action")
        if (command.state != (if (action == "finish") "claimed" else "pending")) return 409 to error("The command is ${command.state}.")
        when (action) {
            "claim" -> {
                command.state = "claimed"
                return 200 to JSONObject().put("kind", command.kind).put("payload", command.payload)
            }
            "finish", "decline" -> {
                command.state = if (action == "finish") "finished" else "declined"
                command.accepted = action == "finish" && body.getBoolean("accepted")
                command.result = body.optString("result")
                return ok
            }
            else -> return 400 to error("Unknown action.")
        }
    }

    /** Matches a till receipt to one open order of the same phone and amount within its window. */
    private fun receipt(device: Device, body: JSONObject): Pair<Int, JSONObject> {
        if (!verifies(device)) return 409 to error("This phone does not verify this shop's payments.")
        val code = body.getString("code")
        if (!Regex("[A-Z0-9]{8,16}").matches(code)) return 400 to error("Invalid receipt code.")
        receipts[code]?.let { return 200 to JSONObject().put("status", "DUPLICATE").put("originalStatus", it) }
        val amount = BigDecimal(body.get("amount").toString()).movePointRight(2).longValueExact()
        val phone = "0" + (kenyan.matchEntire(body.getString("paymentPhone")) ?: return 400 to error("Invalid phone.")).groupValues[1]
        val from = body.getLong("paidAt")
        val until = body.getLong("paidBefore")
        val matches = orders.filter {
            it.account === device.account && it.receipt == null && it.paymentPhone == phone && it.amountMinor == amount &&
                it.from < until && it.until > from
        }
        val status = when (matches.size) {
            0 -> "NO_MATCH"
            1 -> "MATCHED".also { matches.single().receipt = code }
            else -> "AMBIGUOUS"
        }
        receipts[code] = status
        return 200 to JSONObject().put("status", status)
    }

    private fun state(): JSONObject = JSONObject()
        .put("accounts", JSONArray(accounts.map { JSONObject().put("name", it.name).put("email", it.email).put("shop", it.shop ?: JSONObject.NULL) }))
        .put("signInCodes", JSONArray(codes.keys))
        .put("devices", JSONArray(devices.map { device ->
            JSONObject().put("id", device.id).put("name", device.name).put("account", device.account.email)
                .put("snapshot", device.snapshot?.let { snapshot ->
                    JSONObject().apply { snapshot.keys().forEach { put(it, snapshot.optJSONArray(it)?.length() ?: 0) } }
                } ?: JSONObject.NULL)
        }))
        .put("commands", JSONArray(commands.map {
            JSONObject().put("id", it.id).put("kind", it.kind).put("state", it.state).put("result", it.result ?: JSONObject.NULL)
        }))
        .put("orders", JSONArray(orders.map {
            JSONObject().put("id", it.id).put("amountMinor", it.amountMinor).put("reserved", it.reserved).put("receipt", it.receipt ?: JSONObject.NULL)
        }))
}
