/*
 * Reads per-offer options from shared preferences, keyed as id::section::field, and turns them
 * into run decisions: whether an offer may start now, what label its schedule shows, which USSD
 * code and mode to send, which SIM to retry on, and what to run after a carrier rejection.
 * initialize must be called first. Until then every reader falls back to its default, so canStart
 * answers true, route returns the offer unchanged, and recovery and availabilityIssue return null.
 * All time checks go through withinWindow, which handles windows that cross midnight.
 */
package co.belrovik.automation.engine.offers

import android.content.Context
import co.belrovik.automation.engine.execution.CarrierResultClassifier
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

object OfferExecutionSettings {

    /**
     * Application context stored by initialize. It is volatile so that a value written on one
     * thread is seen by readers on other threads.
     */
    @Volatile private var app: Context? = null
    private val zone = ZoneId.of("Africa/Nairobi")

    fun initialize(context: Context) {
        app = context.applicationContext
    }

    // --- raw option readers ------------------------------------------------

    private fun value(id: String, section: String, field: String, fallback: String = "") =
        app?.getSharedPreferences("bingwa_offer_options_v1", Context.MODE_PRIVATE)
            ?.getString("$id::$section::$field", fallback)
            ?: fallback

    /**
     * True only when the section's enabled flag is stored as true. A missing flag, or an object
     * not yet initialized, reads as false.
     */
    private fun enabled(id: String, section: String) =
        app?.getSharedPreferences("bingwa_offer_options_v1", Context.MODE_PRIVATE)
            ?.getBoolean("$id::$section::enabled", false) == true

    /**
     * A missing setting gives 1. Stored values are clamped to 0..3, so 7 becomes 3 and -2 becomes
     * 0.
     */
    fun dialRetryCount(id: String): Int = (
        app?.getSharedPreferences("bingwa_offer_options_v1", Context.MODE_PRIVATE)
            ?.getInt("$id::Offer Settings::dialRetryCount", 1)
            ?: 1
    ).coerceIn(0, 3)

    /**
     * Maps the stored text, ignoring case and surrounding spaces, to a zero-based slot: " sim 2 "
     * gives 1. Anything else, including blank text, gives null.
     */
    fun preferredSim(id: String): Int? = when (value(id, "Offer Settings", "value")
        .trim()
        .uppercase()) {
        "SIM1", "SIM 1" -> 0
        "SIM2", "SIM 2" -> 1
        else -> null
    }

    /**
     * Parses ISO local times such as 08:00 or 17:30:15. Malformed or blank text yields null
     * instead of throwing.
     */
    private fun clock(value: String): LocalTime? = runCatching { LocalTime.parse(value) }.getOrNull()

    /**
     * Start is inclusive and end is exclusive. When end is earlier than start, the window runs
     * overnight, and a time after midnight is credited to the window that opened the previous day;
     * that date is what once is compared against. For 22:00-02:00 with once set to the 5th, 01:00
     * on the 6th matches but 01:00 on the 5th does not.
     */
    internal fun withinWindow(
        now: ZonedDateTime,
        start: LocalTime,
        end: LocalTime,
        once: LocalDate?,
    ): Boolean {
        // Equal start and end is treated as an empty window, not as a full day.
        if (start == end) return false
        val current = now.toLocalTime()
        val overnight = end < start
        val inTime = if (overnight) current >= start || current < end else current >= start && current < end
        if (!inTime) return false
        val windowDate = if (overnight && current < end) now.toLocalDate().minusDays(1) else now.toLocalDate()
        return once == null || windowDate == once
    }

    // --- active hours --------------------------------------------------------

    data class ActiveWindow(val opens: ZonedDateTime, val closes: ZonedDateTime)

    /**
     * The window during which this offer will next be allowed to start, or null when
     * it is already open or defines no usable hours. Future occurrences only:
     * after 17:00 for 08:00-17:00 the answer is tomorrow morning, never the
     * already-closed one.
     */
    internal fun nextActiveWindow(id: String, now: ZonedDateTime = ZonedDateTime.now(zone)): ActiveWindow? {
        if (!enabled(id, "Active Hours")) return null
        /**
         * If the section is enabled but a time does not parse, canStart is false, yet the parse
         * below still ends in null.
         */
        if (canStart(id, now)) return null // already open
        val start = clock(value(id, "Active Hours", "value")) ?: return null
        val end = clock(value(id, "Active Hours", "secondary")) ?: return null
        if (start == end) return null
        /**
         * Converted to the fixed zone so that today is that zone's date.
         */
        val local = now.withZoneSameInstant(zone)
        val today = local.toLocalDate()
        /**
         * For 22:00-02:00 checked at 03:00, opens is today at 22:00 and closes is the next day at
         * 02:00.
         */
        val opens = today.atTime(start).atZone(zone).let {
            if (it.isAfter(local)) it else it.plusDays(1)
        }
        // Overnight windows close on the following day.
        val closesDate = if (end < start) opens.toLocalDate().plusDays(1) else opens.toLocalDate()
        return ActiveWindow(opens, closesDate.atTime(end).atZone(zone))
    }

    /**
     * With no active-hours section the offer may always start. An enabled section with a missing
     * or malformed time blocks the start instead of ignoring the schedule.
     */
    fun canStart(id: String, now: ZonedDateTime = ZonedDateTime.now(zone)): Boolean {
        if (!enabled(id, "Active Hours")) return true
        val start = clock(value(id, "Active Hours", "value")) ?: return false
        val end = clock(value(id, "Active Hours", "secondary")) ?: return false
        return withinWindow(now, start, end, once = null)
    }

    /**
     * Schedule state label for an offer. A manually disabled offer always reads as
     * *disabled manually*, whatever its schedule.
     */
    fun onOffScheduleLabel(
        id: String,
        manuallyEnabled: Boolean,
        now: ZonedDateTime = ZonedDateTime.now(zone),
    ): String {
        if (!manuallyEnabled) return "Inactive · disabled manually"
        if (!enabled(id, "Active Hours")) return "Active"
        // Each broken setup gets its own label, in the order in which these cases make canStart
        // false: missing on time, missing off time, then equal times.
        val start = clock(value(id, "Active Hours", "value")) ?: return "Inactive · set an on time"
        val end = clock(value(id, "Active Hours", "secondary")) ?: return "Inactive · set an off time"
        if (start == end) return "Inactive · on and off times must differ"
        return if (withinWindow(now, start, end, once = null)) {
            "Active · turns off at $end"
        } else {
            "Inactive · turns on at $start"
        }
    }

    // --- USSD auto switch ----------------------------------------------------

    /**
     * Resolve which code to send. Inside the configured auto-switch window the
     * configured code and mode replace the offer's own.
     */
    fun route(offer: OfferDefinition, now: ZonedDateTime = ZonedDateTime.now(zone)): OfferDefinition {
        val section = "USSD Auto Switch"
        if (!enabled(offer.id, section)) {
            // Without an auto switch, use the starter plan's off-hours route if there is one.
            return app?.let { StarterPlanRoutes.offHours(it, offer, now) } ?: offer
        }
        // An unparsable start or end leaves the offer as it is.
        val start = clock(value(offer.id, section, "start")) ?: return offer
        val end = clock(value(offer.id, section, "end")) ?: return offer
        // With repeat set to Once, the switch applies only on the stored ISO date, as judged by
        // withinWindow. A missing or malformed date disables the switch.
        val once = if (value(offer.id, section, "repeat") == "Once") {
            runCatching { LocalDate.parse(value(offer.id, section, "date")) }.getOrNull() ?: return offer
        } else {
            null
        }
        if (!withinWindow(now, start, end, once)) return offer

        val mode = if (value(offer.id, section, "mode") == "ADVANCED") OfferMode.ADVANCED else OfferMode.SIMPLE
        val code = value(offer.id, section, "value").trim()
        // A blank replacement code leaves the offer unchanged, even inside the window.
        if (code.isEmpty()) return offer
        // Steps come from the single active catalog offer whose trimmed initial code and mode
        // match. With zero or several matches, the offer keeps its own steps only if the code
        // equals its own code; otherwise it gets none.
        val catalogOffer = app?.let { OfferCatalogStore(it).all() }
            ?.filter { it.active && it.initialUssdTemplate.trim() == code && it.mode == mode }
            ?.singleOrNull()
        val steps = catalogOffer?.steps ?: if (code == offer.initialUssdTemplate.trim()) offer.steps else emptyList()
        return offer.copy(initialUssdTemplate = code, mode = mode, steps = steps)
    }

    /**
     * SIM slot to retry on. Order: per-option SIM preference, then the saved SIM
     * slot, then the original slot.
     */
    fun recoverySim(offerId: String, originalSlot: Int): Int {
        preferredSim(offerId)?.let { return it }
        // The saved slot is used only when it is 0 or 1, so the default of -1, or any value out of
        // range, falls through to originalSlot.
        val last = app?.getSharedPreferences("bingwa_sim_preferences", Context.MODE_PRIVATE)
            ?.getInt("slot", -1)
            ?.takeIf { it in 0..1 }
        return last ?: originalSlot
    }

    // --- fallback / alternative offer ----------------------------------------

    data class Recovery(val offer: OfferDefinition, val inline: Boolean)

    /**
     * The configured recovery for a recoverable failure.
     */
    fun recovery(
        id: String,
        rejection: CarrierResultClassifier.Rejection,
        allowStarterRoutes: Boolean = true,
    ): Recovery? {
        val context = app ?: return null
        val offers = OfferCatalogStore(context).all()
        /**
         * A custom alternative applies only to OFFER_UNAVAILABLE and needs both a name and a code.
         * It keeps the original's other fields, drops its steps and is flagged inline.
         */
        if (rejection == CarrierResultClassifier.Rejection.OFFER_UNAVAILABLE &&
            value(id, "Alternative Offers", "source") == "Custom"
        ) {
            // If the original is inactive or missing, null is returned at once, skipping fallbacks
            // and starter routes.
            val original = offers.firstOrNull { it.id == id && it.active } ?: return null
            val name = value(id, "Alternative Offers", "customName").trim()
            val code = value(id, "Alternative Offers", "customCode").trim()
            if (name.isNotEmpty() && code.isNotEmpty()) {
                val mode = if (value(id, "Alternative Offers", "mode") == "ADVANCED") {
                    OfferMode.ADVANCED
                } else {
                    OfferMode.SIMPLE
                }
                return Recovery(
                    original.copy(name = name, initialUssdTemplate = code, mode = mode, steps = emptyList()),
                    inline = true,
                )
            }
        }
        /**
         * Next comes a chosen alternative offer. After that, a fallback is tried, enabled per
         * rejection kind through a section key such as Fallback Offers::OFFER_UNAVAILABLE.
         */
        if (rejection == CarrierResultClassifier.Rejection.OFFER_UNAVAILABLE) {
            recoveryChosen(id, offers, "Alternative Offers")?.let { return it }
        }
        val fallbackKey = "Fallback Offers::${rejection.name}"
        if (enabled(id, fallbackKey)) recoveryChosen(id, offers, "Fallback Offers")?.let { return it }
        /**
         * Starter routes come last and are tried only for an active original.
         */
        val original = offers.firstOrNull { it.id == id && it.active } ?: return null
        if (!allowStarterRoutes) return null
        return StarterPlanRoutes.recovery(context, original, rejection)?.let {
            Recovery(it, inline = true)
        }
    }

    /**
     * Looks up the stored selection among active offers other than this one, first by id and then
     * by name. A name shared by two candidates gives null rather than a pick, and a match is never
     * inline.
     */
    private fun recoveryChosen(
        id: String,
        offers: List<OfferDefinition>,
        section: String,
    ): Recovery? {
        val selected = value(id, section, "value")
        if (selected.isBlank()) return null
        val candidates = offers.filter { it.active && it.id != id }
        val offer = candidates.firstOrNull { it.id == selected }
            ?: candidates.filter { it.name == selected }.singleOrNull()
            ?: return null
        return Recovery(offer, inline = false)
    }

    /**
     * Why an offer cannot run right now, or null when it can. Covers deletion,
     * disabling, and (optionally) active hours.
     */
    fun availabilityIssue(id: String, respectActiveHours: Boolean = true): String? {
        // Before initialize nothing can be checked, so the offer is reported as available.
        val context = app ?: return null
        val offer = OfferCatalogStore(context).all().firstOrNull { it.id == id }
        // A deleted offer and a disabled one get the same message.
        if (offer == null || !offer.active) return "Offer is disabled or unavailable."
        if (respectActiveHours && !canStart(id)) return "Offer is outside its active hours."
        return null
    }
}
