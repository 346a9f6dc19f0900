/*
 * Loads alternate routes for an offer id from the bundled JSON asset and turns them into short
 * descriptions or replacement offer definitions. Only offers whose source is BUNDLED_SIGNATURE are
 * rerouted. A chosen route is copied onto the parent offer in advanced mode. Every call reads and
 * parses the asset again.
 */
package co.belrovik.automation.engine.offers

import android.content.Context
import co.belrovik.automation.engine.execution.CarrierResultClassifier
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.json.JSONObject

/**
 * Reads starter routes from the bundled asset file.
 */
object StarterPlanRoutes {
    /**
     * Returns an empty list when the routes object or the id key is missing.
     */
    private fun routes(context: Context, id: String): List<JSONObject> {
        val root = JSONObject(context.assets.open("safaricom_starter_offers.json").bufferedReader().use { it.readText() })
        val array = root.optJSONObject("routes")?.optJSONArray(id) ?: return emptyList()
        return (0 until array.length()).map(array::getJSONObject)
    }

    /**
     * take(5) keeps the hours and minutes of a time such as 22:00:00, and any kind that is not
     * listed falls back to saved for review.
     */
    fun descriptions(context: Context, id: String): List<String> = routes(context, id).map { o ->
        val name = o.getString("name")
        when (o.getString("kind")) {
            "OFF_HOURS" -> "$name · outside ${o.getString("start").take(5)}–${o.getString("end").take(5)} EAT"
            "BOUNCE" -> "$name · already recommended"
            "FAILURE" -> "$name · confirmed carrier rejection"
            else -> "$name · saved for review"
        }
    }

    private fun apply(parent: OfferDefinition, route: JSONObject): OfferDefinition {
        val rawSteps = route.getJSONArray("steps")
        return parent.copy(
            name = route.getString("name"),
            initialUssdTemplate = route.getString("code"),
            mode = OfferMode.ADVANCED,
            steps = (0 until rawSteps.length()).map { index ->
                val step = rawSteps.getJSONObject(index)
                // The landmark becomes the expected prompt and the reply becomes the response
                // template.
                UssdStep(step.getString("landmark"), step.getString("reply"))
            },
            source = "BUNDLED_SIGNATURE"
        )
    }

    fun offHours(context: Context, offer: OfferDefinition, now: ZonedDateTime): OfferDefinition {
        if (offer.source != "BUNDLED_SIGNATURE") return offer
        val route = routes(context, offer.id).firstOrNull { it.getString("kind") == "OFF_HOURS" } ?: return offer
        // Converts the current instant into the route's own time zone before checking the window.
        val local = now.withZoneSameInstant(ZoneId.of(route.getString("timezone")))
        // Inside the window the offer is returned unchanged, and outside it the first OFF_HOURS
        // route replaces the offer.
        return if (OfferExecutionSettings.withinWindow(local, LocalTime.parse(route.getString("start")), LocalTime.parse(route.getString("end")), null)) {
            offer
        } else apply(offer, route)
    }

    fun recovery(context: Context, offer: OfferDefinition, rejection: CarrierResultClassifier.Rejection): OfferDefinition? {
        if (offer.source != "BUNDLED_SIGNATURE") return null
        val routes = routes(context, offer.id)
        val bounce = routes.firstOrNull { it.getString("kind") == "BOUNCE" }
        // ALREADY_RECOMMENDED uses the BOUNCE route when one exists. Otherwise the FAILURE route
        // is used, and the result is null when no matching route exists.
        val route = if (rejection == CarrierResultClassifier.Rejection.ALREADY_RECOMMENDED && bounce != null) {
            bounce
        } else routes.firstOrNull { it.getString("kind") == "FAILURE" }
        return route?.let { apply(offer, it) }
    }
}
