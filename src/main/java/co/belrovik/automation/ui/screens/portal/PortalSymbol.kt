package co.belrovik.automation.ui.screens.portal

/**
 * Private, so only code in this file can use these values.
 */
private enum class PortalSymbol { Shop, Web, Sms, Sync }
