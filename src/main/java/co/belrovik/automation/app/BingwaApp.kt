/*
 * Composes the whole app inside one Material theme: a drawer, a top bar, a bottom bar and a
 * scrolling column whose page is chosen by the saved route name in current. Navigation from the
 * drawer, the bottom bar, Home and Subscription goes through the local open function, which also
 * sets the Transactions filter, the transaction id and the Messages receipt for the next page, and
 * turns "Quick Dial" into a dialog. Setup warnings are polled while the screen is resumed and
 * shown as cards above every page, and the Settings page offers one fixing button per warning. A
 * destination from the setup guide overrides the page and shows a Continue setup button while both
 * guide arguments are non-null.
 */
package co.belrovik.automation.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import co.belrovik.automation.engine.messages.MpesaAutomation
import co.belrovik.automation.navigation.AppGlyph
import co.belrovik.automation.navigation.AppSidebar
import co.belrovik.automation.navigation.SidebarIcon
import co.belrovik.automation.navigation.appRoutes
import co.belrovik.automation.ui.components.PaymentExecutionBanner
import co.belrovik.automation.ui.screens.analytics.AnalyticsScreen
import co.belrovik.automation.ui.screens.home.AutomationPowerFab
import co.belrovik.automation.ui.screens.home.HomeDashboard
import co.belrovik.automation.ui.screens.home.QuickDialFab
import co.belrovik.automation.ui.screens.manual.ManualDialScreen
import co.belrovik.automation.ui.screens.messages.MessagesScreen
import co.belrovik.automation.ui.screens.other.OfferSchedulerScreen
import co.belrovik.automation.ui.screens.other.CustomerContactSettings
import co.belrovik.automation.ui.screens.other.CustomerSmsSettings
import co.belrovik.automation.ui.screens.other.PaymentProcessingScreen
import co.belrovik.automation.ui.screens.offers.OffersScreen
import co.belrovik.automation.ui.screens.other.PlaceholderScreen
import co.belrovik.automation.ui.screens.portal.OnlinePortalScreen
import co.belrovik.automation.ui.screens.other.PointsAwardScreen
import co.belrovik.automation.ui.screens.portal.SubscriptionScreen
import co.belrovik.automation.ui.screens.profile.AgentProfileScreen
import co.belrovik.automation.ui.screens.transactions.TransactionsScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app shell: a drawer with every route, a top bar, a bottom bar for the first routes that fit,
 * the setup warnings above the page, and the page itself. A page visit asked for by the setup guide
 * ([initialDestination]) stays pending until the user continues the guide from the page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BingwaApp(initialDestination: String?, onInitialDestinationHandled: (() -> Unit)?) {
  // Uses Material's default dark or light scheme from the system setting, so the whole tree
  // recomposes when the device theme changes.
  MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
    val context = LocalContext.current
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // The route name drives the title, the bottom bar selection, Home's floating buttons and the
    // page when block below; rememberSaveable keeps it across configuration changes, and an
    // unknown name falls through to PlaceholderScreen.
    var current by rememberSaveable { mutableStateOf("Home") }
    // The agent's name is kept beside Profile's phone and business.
    val profile = remember(context) { context.getSharedPreferences("bingwa_agent_profile", Context.MODE_PRIVATE) }
    // Prefs are read only when this state is first created; after that the saved state is what the
    // Profile page sees, and each edit writes both the state and the prefs.
    var agentName by rememberSaveable { mutableStateOf(profile.getString("name", "").orEmpty()) }
    // The receipt a Home row asked Messages to review; dropped once another page opens.
    var reviewReceiptId by rememberSaveable { mutableStateOf<String?>(null) }
    // Quick Dial is a dialog over the current page rather than a page of its own.
    var showQuickDial by rememberSaveable { mutableStateOf(false) }
    // Filter handed to TransactionsScreen; open resets it to "All" unless a status is passed, as
    // Home's status click does.
    var transactionsFilter by rememberSaveable { mutableStateOf("All") }
    // Transaction id handed to TransactionsScreen; open clears it unless a Home row passes one, so
    // View all never reopens an older row.
    var transactionId by rememberSaveable { mutableStateOf<String?>(null) }
    // Every call overwrites all three page arguments, even for Quick Dial, which only raises the
    // dialog and leaves current as it is. Example: a Home row "T1" sets transactionId to "T1", and
    // a later open("Transactions") from View all clears it back to null.
    fun open(route: String, filter: String = "All", transaction: String? = null, receipt: String? = null) {
      transactionsFilter = filter
      transactionId = transaction
      reviewReceiptId = receipt
      if (route == "Quick Dial") showQuickDial = true else current = route
    }
    // Set by the Quick Dial page when a request was sent; cleared again after a short confirmation.
    val requestSent = remember { mutableStateOf(false) }
    // Starts empty, so no cards show until the first load in the polling effect returns.
    var warnings by remember { mutableStateOf(emptyList<MpesaAutomation.SetupWarning>()) }
    // Observing the lifecycle makes resumed change on pause and resume, which restarts the polling
    // effect below with the new value.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val resumed = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)

    // Keyed on the destination, so it runs again only when a different one arrives; it closes the
    // drawer and Quick Dial first so the requested page is what the user sees. A null destination
    // changes nothing.
    LaunchedEffect(initialDestination) {
      if (initialDestination != null) {
        closeDrawerFromMenu(drawer)
        showQuickDial = false
        current = initialDestination
      }
    }
    // Reloaded on every page change and resume, then each second while resumed, so that a fix
    // clears its card; a failed load keeps the last list.
    LaunchedEffect(current, resumed) {
      // resumed is the value captured when this effect was launched; going below RESUMED cancels
      // the effect at its delay and relaunches it with false, so the loop does not start again
      // until the next resume.
      while (resumed) {
        // Only the load runs on the IO dispatcher; the assignment happens back in the effect's own
        // context after withContext returns.
        withContext(Dispatchers.IO) { loadSetupWarnings(context) }?.let { warnings = it }
        delay(1_000)
      }
    }
    // Keyed on the flag's value: setting it true starts the reset, and setting it true again while
    // it is still true does not change the key, so the timer is not restarted.
    LaunchedEffect(requestSent.value) {
      if (requestSent.value) resetRequestSentAfterDelay(requestSent)
    }
    // Back is taken only while the drawer is open; closing suspends for the animation, hence the
    // launch. With the drawer closed, back on a page is not handled here.
    BackHandler(enabled = drawer.isOpen) { scope.launch { closeDrawerOnBack(drawer) } }

    // The dialog is composed over whatever page is current; sending both hides it and raises the
    // confirmation flag that the page column shows.
    if (showQuickDial) {
      ManualDialScreen(
        onDismiss = { showQuickDial = false },
        onRequestSent = {
          showQuickDial = false
          requestSent.value = true
        },
      )
    }
    ModalNavigationDrawer(
      drawerState = drawer,
      drawerContent = {
        AppSidebar(current) { route ->
          open(route)
          // open has already switched the page; the close is launched because it suspends for the
          // drawer animation.
          scope.launch { closeDrawerFromMenu(drawer) }
        }
      },
    ) {
      Scaffold(
        topBar = {
          TopAppBar(
            title = { Text(current) },
            navigationIcon = {
              IconButton(
                onClick = { scope.launch { openDrawer(drawer) } },
                modifier = Modifier.semantics { contentDescription = "Menu" },
              ) {
                // The menu button draws its glyph in onSurface so it matches the top bar text in
                // both themes.
                AppGlyph("menu", MaterialTheme.colorScheme.onSurface)
              }
            },
          )
        },
        bottomBar = {
          val fit = (LocalConfiguration.current.screenWidthDp / 80).coerceIn(3, 5)
          NavigationBar {
            // fit is the screen width in dp divided by 80, clamped to 3..5: 360dp gives 4 items,
            // 200dp gives 3 and 600dp gives 5. Routes past fit are reachable only from the drawer,
            // and take returns fewer if appRoutes is shorter.
            appRoutes.take(fit).forEach { route ->
              val palette = bottomNavPalette(route == current)
              // The selected item gets its text and indicator pill from bottomNavPalette, so only
              // the current route's pill stands out.
              NavigationBarItem(
                selected = route == current,
                onClick = { open(route) },
                icon = { SidebarIcon(route) },
                label = { Text(route, color = palette.ink, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                colors = NavigationBarItemDefaults.colors(indicatorColor = palette.pill),
              )
            }
          }
        },
        floatingActionButton = {
          if (current == "Home") {
            // Both floating buttons show on Home only, stacked 12dp apart; the Spacer at the
            // page's end leaves room for them.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
              AutomationPowerFab()
              // Sets the dialog flag directly rather than through open, so the Transactions and
              // Messages arguments are kept.
              QuickDialFab(onClick = { showQuickDial = true })
            }
          }
        },
      ) { padding ->
        Column(
          modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(12.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // The payment banner sits above the confirmation and the warning cards on every page.
          PaymentExecutionBanner()
          // Visible only while requestSent is true, that is from a sent Quick Dial request until
          // the reset effect clears it.
          if (requestSent.value) Text("Request sent", color = MaterialTheme.colorScheme.primary)
          // The button shows only when both the destination and its callback are given, and stays
          // until the caller passes null for either.
          if (initialDestination != null && onInitialDestinationHandled != null) {
            TextButton(onClick = onInitialDestinationHandled) { Text("Continue setup") }
          }
          // Tapping a card sets current directly rather than through open, so the Transactions
          // filter, transaction id and receipt are left as they were.
          warnings.forEach { warning ->
            Card(
              modifier = Modifier.fillMaxWidth().clickable { current = warning.page },
              colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
            ) {
              Text(warning.message, Modifier.padding(10.dp), color = MaterialTheme.colorScheme.onErrorContainer)
            }
          }
          // Pages are chosen by exact route string. A Home row id starting with "receipt:" opens
          // Messages with the rest as the receipt, so "receipt:R9" reviews "R9"; any other id
          // opens Transactions on that row. A status click opens Transactions filtered by that
          // status.
          when (current) {
            "Home" -> HomeDashboard(
              onTransactionClick = {
                if (it.startsWith("receipt:")) open("Messages", receipt = it.removePrefix("receipt:")) else open("Transactions", transaction = it)
              },
              onViewAll = { open("Transactions") },
              onStatusClick = { open("Transactions", filter = it) },
              onSubscriptionClick = { current = "Subscription" },
            )
            "Profile" -> AgentProfileScreen(agentName, onAgentNameChange = {
              agentName = it
              profile.edit().putString("name", it).apply()
            })
            "Analytics" -> AnalyticsScreen()
            "Transactions" -> TransactionsScreen(transactionsFilter, transactionId)
            "Messages" -> MessagesScreen(reviewReceiptId = reviewReceiptId)
            "SMS Processing" -> PaymentProcessingScreen()
            "Auto Scheduler" -> OfferSchedulerScreen()
            "Offers" -> OffersScreen()
            "Online Portal" -> OnlinePortalScreen()
            "Customer SMS" -> {
              // The Customer SMS page stacks two settings sections one under the other in the same
              // column.
              CustomerSmsSettings()
              CustomerContactSettings()
            }
            "Points Award" -> PointsAwardScreen()
            "Settings" -> SetupSettings(warnings.filter { it.page == "Settings" })
            "Subscription" -> SubscriptionScreen(onOpenPortal = { open("Online Portal") }, onBack = { open("Home") })
            else -> PlaceholderScreen(current)
          }
          // Room for Home's two floating buttons, so that the page's last controls scroll clear of them.
          if (current == "Home") Spacer(Modifier.height(120.dp))
        }
      }
    }
  }
}

/**
 * Selected items get onSecondaryContainer text on a secondaryContainer pill; the others get
 * onSurfaceVariant text on a surface-coloured pill, so their indicator blends into the bar.
 */
@Composable
private fun bottomNavPalette(selected: Boolean): BottomNavPalette = with(MaterialTheme.colorScheme) {
  if (selected) BottomNavPalette(onSecondaryContainer, secondaryContainer) else BottomNavPalette(onSurfaceVariant, surface)
}

/** The Settings page: each setup warning of the page with the button that fixes it. */
@Composable
private fun SetupSettings(warnings: List<MpesaAutomation.SetupWarning>) {
  // Receives only the warnings whose page is "Settings", already filtered by the shell.
  val context = LocalContext.current
  // The result callback is empty: a grant is picked up by the shell's one-second warning poll,
  // which drops the fixed warning and with it its button.
  val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
  // The ready line shows only when no Settings warning is left; otherwise each warning is listed
  // with its button.
  if (warnings.isEmpty()) Text("Phone, SMS, accessibility and notifications are ready.")
  warnings.forEach { warning ->
    Text(warning.message)
    // The button is picked by case-sensitive substring of the message, first match wins in the
    // order SMS, Phone, Accessibility, so a message naming both SMS and Phone gets the SMS button.
    // Any other message gets the notifications button, which requests POST_NOTIFICATIONS on
    // Android 13 and later and otherwise opens this app's notification settings page.
    when {
      "SMS" in warning.message -> Button(onClick = {
        permissions.launch(arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS))
      }) { Text("Allow SMS") }
      "Phone" in warning.message -> Button(onClick = {
        permissions.launch(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE))
      }) { Text("Allow Phone and SIM") }
      "Accessibility" in warning.message -> Button(onClick = {
        context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }) { Text("Open Accessibility settings") }
      else -> Button(onClick = {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        else context.startActivity(
          Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
      }) { Text("Allow notifications") }
    }
  }
}
