/*
 * Buys an airtime subscription plan by passing the plan and the chosen SIM's slot and subscription
 * id to SubscriptionAirtimeAccess.purchase.
 */
package co.belrovik.automation.ui.screens.portal

import android.content.Context

import co.belrovik.automation.engine.portal.AirtimeSubscriptionPlan
import co.belrovik.automation.engine.portal.SubscriptionAirtimeAccess

internal suspend fun purchaseAirtimePlan(
    context: Context,
    plan: AirtimeSubscriptionPlan,
    sim: PaymentSim,
) {
    SubscriptionAirtimeAccess.purchase(context, plan, sim.slot, sim.subscriptionId)
}
