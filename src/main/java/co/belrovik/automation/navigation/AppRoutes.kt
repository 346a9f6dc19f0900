/*
 * Fixed list of fifteen screen names, kept in display order.
 */
package co.belrovik.automation.navigation

val appRoutes = listOf(
    "Home",
    "Offers",
    "Quick Dial",
    "Transactions",
    "Messages",
    "Online Portal",
    "Subscription",
    "Analytics",
    "Points Award",
    "Auto Scheduler",
    "SMS Processing",
    "Customer SMS",
    "Profile",
    "Settings",
    "Support"
)
