/*
 * Kinds of offer; bundled offers take theirs from their data-amount label.
 */
package co.belrovik.automation.engine.offers

enum class OfferCategory { DATA, MINUTES, SMS, OTHER }
