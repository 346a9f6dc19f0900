/*
 * One scripted USSD exchange: the prompt that is expected and the reply to give.
 */
package co.belrovik.automation.engine.execution

data class PreparedUssdStep(
    val expectedPrompt: String,
    val reply: String,
)
