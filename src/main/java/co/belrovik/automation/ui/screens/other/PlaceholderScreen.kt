/*
 * Shows static status cards for a named section of the app, with the page string choosing which
 * group of InfoCard composables to emit. Each branch calls InfoCard with a title and a one-line
 * message, and the cards appear in the order they are written.
 */
package co.belrovik.automation.ui.screens.other

import androidx.compose.runtime.Composable
import co.belrovik.automation.ui.components.InfoCard

@Composable
fun PlaceholderScreen(page: String) {
    // Matching is exact and case-sensitive, so "offers" or "Devices and SIM" match no branch, and
    // because the when has no else, such a page renders no cards at all.
    when (page) {
        "Offers" -> {
            // Compose emits these calls in sequence, so reordering them reorders the cards on
            // screen.
            InfoCard("Offer Catalog", "No offers configured")
            InfoCard("Offer Categories", "Categories will appear here")
            InfoCard("Offer Management", "Add, edit and activate offers later")
        }

        "Executions" -> {
            InfoCard("Execution Monitor", "No active execution")
            InfoCard("Queue Status", "Not connected")
            InfoCard("Execution Results", "No results recorded")
        }

        "SMS Processing" -> {
            InfoCard("SMS Inbox", "SMS integration not enabled")
            InfoCard("Matching Rules", "No matching rules configured")
        }

        "Quick Dial" -> {
            InfoCard("Manual Execution", "Dialing is not enabled yet")
            InfoCard("SIM Selection", "SIM routing will be configured later")
        }

        "Auto Scheduler" -> {
            InfoCard("Automation Schedule", "No schedules configured")
            InfoCard("Scheduler Status", "Inactive")
        }

        "Devices & SIM" -> {
            InfoCard("Device Information", "Device integration pending")
            InfoCard("SIM Management", "SIM detection pending")
        }

        "Transactions" -> {
            InfoCard("Transaction History", "No transactions yet")
            InfoCard("Filters", "Status and date filters coming later")
        }

        "Support" -> {
            InfoCard("Help Center", "Support information coming later")
            InfoCard("Frequently Asked Questions", "FAQ content pending")
            // The version text is a literal string here and changes only when this line is edited.
            InfoCard("About", "Offer Desk Automation 1.0.1")
        }
    }
}
