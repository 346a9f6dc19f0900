package co.belrovik.automation.ui.screens.portal

/**
 * The section icons of the Online Portal screen: the shop, its web link, SMS verification and sync.
 */
internal enum class PortalSymbol { Shop, Web, Sms, Sync }
