/*
 * STAND-IN, not the real thing: the carrier's network and the phone's dialer, for the app's runs
 * and tests under Robolectric, where no phone network can be had. It keeps an airtime balance per
 * SIM, answers *144# from it, sells the single-shot offers and walks the menus of
 * stubs/carrier_offers.json as a carrier would, and shows each interactive screen to the app's
 * accessibility service as the dialer's dialog window (the message, one input field, Send and
 * Cancel), going on with what the service types and clicks. An airtime transfer to the app's
 * vendor number is the app's own billing: it is answered unpaid. The shadows below put it in
 * place of TelephonyManager.sendUssdRequest, TelecomManager.placeCall and the accessibility
 * framework's service info (src/test/resources/robolectric.properties).
 */
package stubs

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import co.belrovik.automation.engine.ussd.InteractiveUssdAccessibilityService
import java.math.BigDecimal
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowTelephonyManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object CarrierStandIn {
    private val data by lazy { JSONObject(javaClass.getResource("/carrier_offers.json")!!.readText()) }
    private val balances = mutableMapOf<Int, BigDecimal>()
    private val vendorTransfer = Regex("""\*140\*\d+\*0700000000#""")
    private val main = Handler(Looper.getMainLooper())
    private var service: AccessibilityService? = null
    /** The menu node the open dialer session shows, and its SIM. */
    private var screen: JSONObject? = null
    private var sessionSim = -1
    private var typed = ""
    /** How many of the next replies the dialog's input field refuses to take, as a field not yet ready does. */
    var refusedTexts = 0

    fun balance(subscriptionId: Int): BigDecimal =
        balances.getOrPut(subscriptionId) { BigDecimal(data.getString("balance")) }

    fun setBalance(subscriptionId: Int, amount: String) {
        balances[subscriptionId] = BigDecimal(amount)
    }

    /** A fresh network: opening balances again and no dialer session or service. */
    fun reset() {
        balances.clear()
        screen = null
        service = null
        refusedTexts = 0
    }

    /** Puts two Safaricom SIMs, subscriptions 1 and 2 in slots 0 and 1, in the phone. */
    fun insertSims(context: Context) {
        val sims = (0..1).map {
            SubscriptionInfoBuilder.newBuilder().setId(it + 1).setSimSlotIndex(it)
                .setCarrierName("Safaricom").setDisplayName("Safaricom").buildSubscriptionInfo()
        }
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(*sims.toTypedArray())
        val telecom = context.getSystemService(TelecomManager::class.java)!!
        val telephony = context.getSystemService(TelephonyManager::class.java)!!
        sims.forEach { sim ->
            val handle = PhoneAccountHandle(ComponentName("com.android.phone", "TelephonyConnectionService"), "${sim.subscriptionId}")
            telecom.registerPhoneAccount(
                PhoneAccount.builder(handle, "SIM ${sim.simSlotIndex + 1}")
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER or PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                    .setIsEnabled(true).build(),
            )
            val scoped = ReflectionHelpers.callConstructor(
                TelephonyManager::class.java,
                ClassParameter.from(Context::class.java, context),
                ClassParameter.from(Int::class.javaPrimitiveType, sim.subscriptionId),
            )
            shadowOf(telephony).setTelephonyManagerForSubscriptionId(sim.subscriptionId, scoped)
            shadowOf(telephony).setTelephonyManagerForHandle(handle, scoped)
        }
    }

    /** Turns the app's USSD accessibility service on in Settings and lets the system connect it. */
    fun connectAccessibility(context: Context): InteractiveUssdAccessibilityService {
        val info = AccessibilityServiceInfo()
        AccessibilityServiceInfo::class.java.getDeclaredField("mResolveInfo").apply { isAccessible = true }
            .set(info, ResolveInfo().apply {
                serviceInfo = ServiceInfo().apply {
                    packageName = context.packageName
                    name = InteractiveUssdAccessibilityService::class.java.name
                }
            })
        shadowOf(context.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(info))
        return Robolectric.setupService(InteractiveUssdAccessibilityService::class.java).also {
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
            service = it
        }
    }

    /** The carrier's answer to a single-shot request. */
    fun answer(code: String, subscriptionId: Int): String = when {
        code == "*144#" -> "Airtime balance: KSh ${balance(subscriptionId).toPlainString()}. Data bundles: 0 MB."
        vendorTransfer.matches(code) -> "Airtime transfer failed. The recipient cannot receive airtime."
        else -> data.getJSONArray("offers").let { offers ->
            (0 until offers.length()).map(offers::getJSONObject).firstNotNullOfOrNull { offer ->
                val prefix = offer.getString("code").removeSuffix("n#")
                code.takeIf { it.startsWith(prefix) && it.endsWith("#") }?.removePrefix(prefix)?.removeSuffix("#")
                    ?.takeIf { Regex("""0[17]\d{8}""").matches(it) }?.let { buy(offer, subscriptionId, it) }
            } ?: "Invalid USSD code."
        }
    }

    private fun buy(offer: JSONObject, subscriptionId: Int, recipient: String): String {
        if (offer.optBoolean("unavailable")) return "This offer is currently unavailable. Try another offer."
        val price = BigDecimal(offer.getInt("price"))
        if (balance(subscriptionId) < price) return "Insufficient airtime balance to buy ${offer.getString("name")}."
        balances[subscriptionId] = balance(subscriptionId) - price
        return "You have successfully purchased ${offer.getString("name")} for $recipient."
    }

    /** A call to a USSD code: the dialer shows the carrier's first screen. */
    fun dial(code: String, subscriptionId: Int) {
        sessionSim = subscriptionId
        val menu = data.getJSONObject("menus").optJSONObject(code)
        main.post { if (menu != null) show(menu) else finish(answer(code, subscriptionId)) }
    }

    private fun reply(text: String) {
        val current = screen ?: return
        val next = current.optJSONObject("options")?.optJSONObject(text)
            ?: current.optJSONObject("input")?.takeIf { Regex("""0[17]\d{8}""").matches(text) }
        when {
            next == null -> show(JSONObject().put("text", "Invalid choice. Try again.\n" + current.getString("text")).put("options", current.opt("options")).put("input", current.opt("input")))
            next.has("buy") -> finish(buy(next.getJSONObject("buy"), sessionSim, text))
            next.has("unavailable") -> finish("This offer is currently unavailable. Try another offer.")
            else -> show(next)
        }
    }

    private fun show(menu: JSONObject) {
        screen = menu
        typed = ""
        window(menu.getString("text"), input = true)
    }

    private fun finish(text: String) {
        screen = null
        window(text, input = false)
    }

    private fun close() {
        screen = null
        service?.let { shadowOf(it).setWindows(emptyList()); shadowOf(it).setRootInActiveWindow(null) }
    }

    /** The dialer's dialog as the accessibility service sees it, then the event that announces it. */
    private fun window(text: String, input: Boolean) {
        val service = service ?: return
        fun node(className: String, label: String? = null, action: ((Int, Bundle?) -> Boolean)? = null) =
            AccessibilityNodeInfo.obtain().apply {
                packageName = "com.android.phone"
                this.className = className
                this.text = label
                isVisibleToUser = true
                isEnabled = true
                isClickable = className == "android.widget.Button"
                isEditable = className == "android.widget.EditText"
                action?.let { shadowOf(this).setOnPerformActionListener { id, args -> it(id, args) } }
            }
        val root = node("android.app.AlertDialog")
        shadowOf(root).addChild(node("android.widget.TextView", text))
        if (input) {
            shadowOf(root).addChild(node("android.widget.EditText") { id, args ->
                if (id == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                    if (refusedTexts > 0) {
                        refusedTexts--
                        return@node false
                    }
                    typed = args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()
                }
                true
            })
            shadowOf(root).addChild(node("android.widget.Button", "Send") { _, _ -> typed.let { main.post { reply(it) } }; true })
            shadowOf(root).addChild(node("android.widget.Button", "Cancel") { _, _ -> main.post { close() }; true })
        } else {
            shadowOf(root).addChild(node("android.widget.Button", "OK") { _, _ -> main.post { close() }; true })
        }
        root.setSealed(true)
        val dialog = AccessibilityWindowInfo.obtain().also {
            shadowOf(it).setRoot(root)
            shadowOf(it).setFocused(true)
            shadowOf(it).setActive(true)
        }
        shadowOf(service).setWindows(listOf(dialog))
        shadowOf(service).setRootInActiveWindow(root)
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = "com.android.phone"
            eventTime = SystemClock.uptimeMillis()
        })
    }
}

/** Single-shot USSD requests go to [CarrierStandIn] and come back on the caller's handler. */
@Implements(TelephonyManager::class)
class CarrierTelephonyShadow : ShadowTelephonyManager() {
    @RealObject private lateinit var telephony: TelephonyManager

    @Implementation
    protected fun sendUssdRequest(request: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        val answer = CarrierStandIn.answer(request, telephony.subscriptionId)
        handler.post { callback.onReceiveUssdResponse(telephony, request, answer) }
    }
}

/** A placed `tel:` call to a USSD code opens a dialer session at [CarrierStandIn]. */
@Implements(TelecomManager::class)
class CarrierTelecomShadow : ShadowTelecomManager() {
    @Implementation
    override fun placeCall(address: Uri?, extras: Bundle?) {
        super.placeCall(address, extras)
        @Suppress("DEPRECATION")
        val account = extras?.getParcelable<PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)
        CarrierStandIn.dial(address?.schemeSpecificPart.orEmpty(), account?.id?.toIntOrNull() ?: -1)
    }
}

/** The accessibility framework keeps the service info that a connected service sets. */
@Implements(AccessibilityService::class)
class DialerAccessibilityShadow : ShadowAccessibilityService() {
    private var info = AccessibilityServiceInfo()

    @Implementation
    protected fun getServiceInfo(): AccessibilityServiceInfo = info

    @Implementation
    protected fun setServiceInfo(value: AccessibilityServiceInfo) {
        info = value
    }
}
