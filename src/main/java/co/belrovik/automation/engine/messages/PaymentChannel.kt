/*
 * Payment kinds, each toggled separately by the PaymentProcessingSettings channel flags.
 */
package co.belrovik.automation.engine.messages

enum class PaymentChannel { PERSONAL, MERCHANT }
