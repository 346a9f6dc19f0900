/*
 * Keeps the app's offer definitions as one JSON array string in private shared preferences, and
 * merges offers into it from user edits, verified and bundled imports, and signature catalogs read
 * from a bundled asset or passed in as JSON. Each method that changes the list is synchronized: it
 * reads the whole list through all(), edits it in memory, and writes it back through persist(),
 * which commits synchronously and throws if the commit fails. Catalog installs map remote IDs to
 * local IDs and validate the steps and dial codes. They may also disable a learned signature for
 * the selected offer before saving, and re-enable it if the save throws. exportJson adds each
 * offer's learned signature, which persist never stores.
 */
package co.belrovik.automation.engine.offers

import android.content.Context
import co.belrovik.automation.engine.execution.LearnedSignatureStore
import org.json.JSONArray
import org.json.JSONObject

class OfferCatalogStore(private val context: Context) {
    data class SignatureOffer(val id: String, val name: String, val priceKes: Int, val validity: String)

    /**
     * Every offer lives under the single key "offers". A missing key reads as an empty list.
     */
    private val prefs = context.applicationContext.getSharedPreferences("bingwa_offer_catalog_v1", Context.MODE_PRIVATE)
    private val assets = context.applicationContext.assets

    /**
     * The asset is re-read and re-parsed on every call, with nothing cached. I/O and JSON errors
     * propagate to the caller.
     */
    private fun starterCatalog(): JSONObject =
        assets.open("safaricom_starter_offers.json").bufferedReader().use { JSONObject(it.readText()) }

    /**
     * Because starter is true, offers whose resolved local ID already exists are left untouched,
     * and new ones are stored active.
     */
    fun installStarterSignatures(): Int = installOnlineSignatures(starterCatalog(), starter = true)
    fun starterSignatures(): List<SignatureOffer> = signatureOffers(starterCatalog())

    /**
     * Only reads the catalog and stores nothing.
     */
    fun signatureOffers(catalog: JSONObject): List<SignatureOffer> {
        val offers = catalog.getJSONArray("offers")
        // An empty array passes with any schema value. Otherwise optInt yields 0 for a missing
        // schema, so anything but schema 1, or more than 500 entries, throws
        // IllegalArgumentException.
        require(offers.length() <= 500 && (offers.length() == 0 || catalog.optInt("schema") == 1)) { "Unsupported signature catalog." }
        return List(offers.length()) { index ->
            val json = offers.getJSONObject(index)
            SignatureOffer(
                id = json.getString("id"),
                name = json.getString("name"),
                priceKes = json.getInt("priceKes"),
                validity = json.getString("validityLabel")
            )
        }
    }

    @Synchronized
    fun all(): List<OfferDefinition> {
        val array = JSONArray(prefs.getString("offers", "[]") ?: "[]")
        // A single malformed stored entry throws here and makes the whole list unreadable.
        return List(array.length()) { parse(array.getJSONObject(it)) }
    }

    @Synchronized
    fun save(offer: OfferDefinition): Boolean {
        // Any validation error returns false before anything is read or written.
        if (offer.validationErrors().isNotEmpty()) return false
        val offers = all().toMutableList()
        val index = offers.indexOfFirst { it.id == offer.id }
        // Upsert by ID: an existing entry is replaced in its position; otherwise the offer is
        // appended at the end.
        if (index >= 0) offers[index] = offer else offers += offer
        persist(offers)
        return true
    }

    @Synchronized
    fun saveDraft(offer: OfferDefinition): Boolean {
        // Drafts need only a non-blank name and a non-negative price, not full validation.
        if (offer.name.isBlank() || offer.priceKes < 0) return false
        // The draft is always forced inactive with source CUSTOM_DRAFT, whatever the caller
        // passed.
        val draft = offer.copy(active = false, source = "CUSTOM_DRAFT")
        val offers = all().toMutableList()
        val index = offers.indexOfFirst { it.id == draft.id }
        if (index >= 0) offers[index] = draft else offers += draft
        persist(offers)
        return true
    }

    @Synchronized
    fun importVerified(offers: List<OfferDefinition>): Int {
        val current = all().toMutableList()
        var added = 0
        // An offer counts as a duplicate on the same ID, or on the same name (ignoring case) plus
        // the same dial template. For example, stored "Daily 1GB" with "*180#" blocks incoming
        // "daily 1gb" with "*180#" under any ID. Offers accepted earlier in this call are already
        // in current, so duplicates within the batch are dropped too.
        offers.forEach { offer ->
            if (offer.validationErrors().isEmpty() && current.none { existing ->
                    existing.id == offer.id ||
                        existing.name.equals(offer.name, ignoreCase = true) &&
                        existing.initialUssdTemplate == offer.initialUssdTemplate
                }
            ) {
                current += offer
                added += 1
            }
        }
        // Nothing is written when every offer was rejected.
        if (added > 0) persist(current)
        return added
    }

    @Synchronized
    fun importBundled(offers: List<OfferDefinition>): Int {
        val current = all().toMutableList()
        var added = 0
        // Only ID collisions are checked here; bundled offers are not validated.
        offers.forEach { if (current.none { existing -> existing.id == it.id }) { current += it; added += 1 } }
        if (added > 0) persist(current)
        return added
    }

    @Synchronized
    fun installOnlineSignatures(
        catalog: JSONObject,
        starter: Boolean = false,
        selectedId: String? = null
    ): Int {
        val offers = catalog.getJSONArray("offers")
        // Returns before the schema and selection checks, so an empty catalog yields 0 even when
        // selectedId is set.
        if (offers.length() == 0) return 0
        val schema = catalog.optInt("schema")
        require(offers.length() <= 500 && schema == 1) { "Unsupported signature catalog." }
        val current = all().toMutableList()
        var added = 0
        var selectedOfferId: String? = null
        // remoteIds catches repeated remote IDs, and replacementIds catches two entries resolving
        // to the same local ID.
        val remoteIds = mutableSetOf<String>()
        val replacementIds = mutableSetOf<String>()
        for (index in 0 until offers.length()) {
            val json = offers.getJSONObject(index)
            val remoteId = json.getString("id")
            // These checks run for every entry, including ones later skipped by selection or by
            // starter mode, so one bad entry fails the whole catalog.
            require(remoteId.matches(Regex("[A-Za-z0-9_-]{1,80}")) && remoteIds.add(remoteId)) { "Invalid or duplicate offer ID." }
            // optString gives "" for a missing key, and the literal text "null" is also treated as
            // absent.
            val explicitId = json.optString("replaceLocalId").takeIf { it.isNotBlank() && it != "null" }
            // For example, remote "daily_1gb" becomes "online-daily_1gb". A maximal 80-character
            // remote ID plus the 7-character prefix is 87, within the 90 allowed below.
            val canonicalId = explicitId ?: "online-$remoteId"
            val legacyId = json.optString("legacyLocalId").takeIf { it.isNotBlank() && it != "null" }
            require(legacyId == null || legacyId.matches(Regex("[A-Za-z0-9_-]{1,90}"))) { "Invalid previous offer ID." }
            // The legacy local ID is reused only while no stored offer holds the canonical ID.
            val id = if (canonicalId !in current.map { it.id } && legacyId != null && legacyId in current.map { it.id }) {
                legacyId
            } else canonicalId
            // Also bounds explicit replaceLocalId values, which are otherwise unchecked.
            require(id.matches(Regex("[A-Za-z0-9_-]{1,90}")) && replacementIds.add(id)) { "Invalid or duplicate replacement ID." }
            // An explicit selection restricts the installation to that one offer.
            if (selectedId != null && remoteId != selectedId) continue
            // A bundled signature never replaces an existing offer; downloaded ones do.
            val previous = current.firstOrNull { it.id == id }
            if (starter && previous != null) continue
            val rawSteps = json.getJSONArray("steps")
            // Without a message, a failure here throws IllegalArgumentException with the default
            // "Failed requirement." text.
            require(rawSteps.length() <= 30)
            val steps = List(rawSteps.length()) {
                val step = rawSteps.getJSONObject(it)
                val expectedPrompt = step.getString("landmark").trim()
                val reply = step.getString("reply")
                // Each landmark is trimmed and must be 1 to 300 characters. Each reply must be 1
                // to 4 digits, or exactly {RECIPIENT} or @MENU, so "5" passes and "12345" fails.
                require(expectedPrompt.isNotEmpty() && expectedPrompt.length <= 300 &&
                    reply.matches(Regex("(?:[0-9]{1,4}|\\{RECIPIENT\\}|@MENU)"))) { "Invalid signature step." }
                UssdStep(expectedPrompt, reply)
            }
            // The code is normalised before matching. "*180*1*n#" passes, while "*180**1#" (empty
            // segment) and "180#" (no leading star) fail.
            val code = UssdDialTemplate.native(json.getString("code"))
            require(code.matches(Regex("\\*[0-9]{1,8}(?:\\*(?:[0-9]{1,5}|n))*#"))) {
                "Expected a USSD code with numeric segments or n for the recipient."
            }
            val offer = OfferDefinition(
                id = id,
                name = json.getString("name").trim(),
                category = OfferCategory.valueOf(json.getString("category")),
                priceKes = json.getInt("priceKes"),
                validityLabel = json.getString("validityLabel").trim(),
                initialUssdTemplate = code,
                mode = if (steps.isEmpty()) OfferMode.SIMPLE else OfferMode.ADVANCED,
                steps = steps,
                active = selectedId != null || (previous?.active ?: starter),
                source = if (starter) "BUNDLED_SIGNATURE" else "ONLINE_SIGNATURE"
            )
            // Failing here aborts the install with nothing saved, since persist runs only after
            // the loop.
            require(OfferSequenceValidator.validate(offer).isEmpty()) { "Invalid downloaded offer." }
            if (previous == null) current += offer else current[current.indexOf(previous)] = offer
            if (selectedId != null) selectedOfferId = id
            added += 1
        }
        // A selectedId that matches no entry, or only one skipped in starter mode, throws.
        if (selectedId != null) require(selectedOfferId != null) { "This offer is no longer available for download." }
        if (added == 0) return 0
        // The store is initialized before load. The result is true only when a learned signature
        // exists for the selected local ID and is enabled.
        val selectedSignatureWasActive = selectedOfferId?.let {
            LearnedSignatureStore.initialize(context)
            LearnedSignatureStore.load(it)?.enabled == true
        } == true
        try {
            // The learned signature is disabled first so that the downloaded one takes over. If
            // setEnabled returns false, the check throws, and the catch re-enables it and rethrows
            // without saving.
            if (selectedSignatureWasActive) check(LearnedSignatureStore.setEnabled(checkNotNull(selectedOfferId), false)) {
                "Could not switch from your previous learned signature."
            }
            persist(current)
        } catch (error: Exception) {
            // Re-enabling is best effort; its own failure is swallowed so the original error is
            // the one rethrown.
            if (selectedSignatureWasActive) runCatching { LearnedSignatureStore.setEnabled(checkNotNull(selectedOfferId), true) }
            throw error
        }
        // Counts both newly inserted and replaced entries.
        return added
    }

    /**
     * Not synchronized; it sees whatever list all() returns at that moment.
     */
    fun exportJson(): String {
        LearnedSignatureStore.initialize(context)
        val array = JSONArray()
        all().forEach { offer ->
            val json = JSONObject()
                .put("id", offer.id)
                .put("name", offer.name)
                .put("category", offer.category.name)
                .put("priceKes", offer.priceKes)
                .put("validityLabel", offer.validityLabel)
                .put("initialUssdTemplate", offer.initialUssdTemplate)
                .put("mode", offer.mode.name)
                .put("active", offer.active)
                .put(
                    "source",
                    offer.source
                )

            val steps = JSONArray()
            offer.steps.forEach { step ->
                steps.put(
                    JSONObject()
                        .put("expectedPrompt", step.expectedPrompt)
                        .put("responseTemplate", step.responseTemplate)
                )
            }
            json.put("steps", steps)
            // learnedSignature appears only when the store has one for this offer ID. Its steps
            // use prompt/reply keys, not expectedPrompt/responseTemplate.
            LearnedSignatureStore.load(offer.id)?.let { signature ->
                val learnedSteps = JSONArray()
                signature.steps.forEach { step ->
                        learnedSteps.put(
                            JSONObject()
                                .put("prompt", step.prompt)
                                .put("reply", step.reply)
                        )
                    }
                json.put(
                    "learnedSignature",
                    JSONObject()
                        .put("enabled", signature.enabled)
                        .put("dialTemplate", signature.dialTemplate)
                        .put("steps", learnedSteps)
                )
            }
            array.put(json)
        }
        // Pretty-printed with a two-space indent.
        return array.toString(2)
    }

    @Synchronized
    fun remove(id: String): Boolean {
        val offers = all().toMutableList()
        // Removes every entry with that ID, and returns false without writing when none matched.
        if (!offers.removeAll { it.id == id }) return false
        persist(offers)
        return true
    }

    /**
     * Writes the same fields as exportJson, minus learned signatures, and replaces the whole
     * stored list in one write.
     */
    private fun persist(offers: List<OfferDefinition>) {
        val array = JSONArray()
        offers.forEach { offer ->
            val json = JSONObject()
                .put("id", offer.id)
                .put("name", offer.name)
                .put("category", offer.category.name)
                .put("priceKes", offer.priceKes)
                .put("validityLabel", offer.validityLabel)
                .put("initialUssdTemplate", offer.initialUssdTemplate)
                .put("mode", offer.mode.name)
                .put("active", offer.active)
                .put(
                    "source",
                    offer.source
                )

            val steps = JSONArray()
            offer.steps.forEach { step ->
                steps.put(
                    JSONObject()
                        .put("expectedPrompt", step.expectedPrompt)
                        .put("responseTemplate", step.responseTemplate)
                )
            }
            json.put("steps", steps)
            array.put(json)
        }
        // commit() writes synchronously and reports failure, which becomes an
        // IllegalStateException here.
        check(prefs.edit().putString("offers", array.toString()).commit()) { "Failed to save local offers" }
    }

    private fun parse(json: JSONObject): OfferDefinition {
        // A missing steps array parses as no steps.
        val stepsArray = json.optJSONArray("steps") ?: JSONArray()
        val id = json.getString("id")
        val name = json.getString("name")
        val category = OfferCategory.valueOf(json.getString("category"))
        val priceKes = json.getInt("priceKes")
        // A missing validityLabel reads as an empty string.
        val validityLabel = json.optString("validityLabel")
        // Only signature-sourced offers have their stored template re-normalised on read; custom
        // templates are returned verbatim.
        val initialUssdTemplate = json.getString("initialUssdTemplate").let { stored ->
            if (json.optString("source") in setOf("BUNDLED_SIGNATURE", "ONLINE_SIGNATURE")) {
                UssdDialTemplate.native(stored)
            } else {
                stored
            }
        }
        val mode = OfferMode.valueOf(json.getString("mode"))
        val steps = stepsArray.let { arr ->
                List(arr.length()) { index ->
                    arr.getJSONObject(index).let { step ->
                        UssdStep(step.getString("expectedPrompt"), step.getString("responseTemplate"))
                    }
                }
            }
        // Entries without these keys default to active and source CUSTOM.
        val active = json.optBoolean("active", true)
        val source = json.optString("source", "CUSTOM")
        // The arguments are positional, so their order must follow the parameter order of
        // OfferDefinition's constructor.
        return OfferDefinition(
            id,
            name,
            category,
            priceKes,
            validityLabel,
            initialUssdTemplate,
            mode,
            steps,
            active,
            source
        )
    }
}
