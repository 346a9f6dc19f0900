/*
 * Holds a SIM slot and its subscription id. The label adds one to the slot, so slot 0 reads "SIM
 * 1".
 */
package co.belrovik.automation.ui.screens.portal

data class PaymentSim(val slot: Int, val subscriptionId: Int) {
    val label: String get() = "SIM ${slot + 1}"
}
