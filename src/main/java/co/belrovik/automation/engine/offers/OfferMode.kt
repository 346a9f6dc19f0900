/*
 * Two run modes; stored text other than ADVANCED reads as SIMPLE.
 */
package co.belrovik.automation.engine.offers

enum class OfferMode { SIMPLE, ADVANCED }
