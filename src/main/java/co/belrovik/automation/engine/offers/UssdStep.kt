/*
 * One menu step, made of the prompt expected and the reply template.
 */
package co.belrovik.automation.engine.offers

data class UssdStep(
    val expectedPrompt: String,
    val responseTemplate: String
)
