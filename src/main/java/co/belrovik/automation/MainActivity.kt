/*
 * Hosts the app's Compose UI and an eight-step guided setup dialog, shown on top of it, that walks
 * the user through phone, accessibility, SMS, notification and battery settings and then through
 * three app pages. Guide progress is held in Compose state fields and saved to the
 * "bingwa_permission_onboarding" preferences, so a half-finished guide resumes at the same step.
 * Permission and settings status live outside Compose, so statusRevision is bumped after every
 * permission result and every resume to make the readiness checks run again. To visit a page, the
 * guide hides itself and passes a destination to BingwaApp, whose callback moves the guide to the
 * next step and shows it again. onStart and onStop bracket the portal sync, and onResume restarts
 * the M-PESA work.
 */
package co.belrovik.automation

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import co.belrovik.automation.app.BingwaApp
import co.belrovik.automation.engine.messages.ExistingMpesaImport
import co.belrovik.automation.engine.messages.MpesaAutomation
import co.belrovik.automation.engine.portal.OnlinePortal
import co.belrovik.automation.engine.ussd.InteractiveUssdAccessibilityService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Kept so onStop can cancel the sync it started; null whenever the activity is stopped.
     */
    private var portalSyncJob: Job? = null
    private var setupVisible by mutableStateOf(false)
    /**
     * Set only by finishGuide; while true the completion dialog shows, and the accessibility
     * reminder stays hidden.
     */
    private var setupCompleted by mutableStateOf(false)
    /**
     * 0 is the intro screen and 1 to 8 are the numbered steps; every change goes through advanceTo
     * so it is also saved.
     */
    private var setupStep by mutableIntStateOf(0)
    /**
     * A page name for BingwaApp; non-null only between an Open button press and BingwaApp
     * reporting that it handled the navigation.
     */
    private var setupDestination by mutableStateOf<String?>(null)
    /**
     * A counter whose value means nothing in itself; it is used as a remember key, so incrementing
     * it makes every readiness check recompute on the next composition.
     */
    private var statusRevision by mutableIntStateOf(0)

    /**
     * Both launchers are created as field initializers because result launchers must be registered
     * before the activity is started. The result map is ignored here, because the readiness checks
     * read the real grant state again.
     */
    private val phonePermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            statusRevision++
        }

    /**
     * Shared by the SMS and notification steps; after either result it calls
     * ExistingMpesaImport.startIfAllowed, the same call onResume makes.
     */
    private val extraPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            statusRevision++
            ExistingMpesaImport.startIfAllowed(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("bingwa_permission_onboarding", MODE_PRIVATE)
        // The guide shows whenever the completion flag is missing, so a fresh install always sees
        // it. The saved step is clamped to 0..8 so a bad stored value still picks a valid screen.
        setupVisible = !prefs.getBoolean("guided_setup_complete", false)
        setupStep = prefs.getInt("guided_setup_step", 0).coerceIn(0, 8)

        setContent {
            // Held with plain remember, so a dismissed reminder is not saved and can show again
            // after the activity is recreated.
            var dismissedAccessibilityReminder by remember { mutableStateOf(false) }
            // Each check is cached until statusRevision changes, so a setting changed elsewhere is
            // not seen until the next resume or permission result.
            val phoneReady = remember(statusRevision) { hasPhonePermissions() }
            val accessibilityReady = remember(statusRevision) { hasAccessibility() }
            val smsReady = remember(statusRevision) {
                hasPermission(Manifest.permission.RECEIVE_SMS) &&
                    hasPermission(Manifest.permission.READ_SMS)
            }
            val notificationsReady = remember(statusRevision) {
                // Below API 33, posting notifications needs no runtime permission, so this item
                // counts as ready.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || hasPermission(Manifest.permission.POST_NOTIFICATIONS)
            }
            val batteryReady = remember(statusRevision) {
                (getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .isIgnoringBatteryOptimizations(packageName)
            }

            // The callback is passed only while a destination is pending. It clears the
            // destination, moves one step forward (capped at 8) and shows the guide again; for
            // example, Open Profile on step 6 brings the guide back on step 7.
            BingwaApp(
                initialDestination = setupDestination,
                onInitialDestinationHandled = if (setupDestination != null) {
                    {
                        setupDestination = null
                        advanceTo(prefs, (setupStep + 1).coerceAtMost(8))
                        setupVisible = true
                    }
                } else {
                    null
                },
            )

            // The reminder appears only when the guide is hidden, no page visit is pending, the
            // completion dialog is closed, the USSD service is off, and the user has not dismissed
            // it in this composition.
            if (!setupVisible && setupDestination == null && !setupCompleted && !accessibilityReady && !dismissedAccessibilityReminder) {
                AlertDialog(
                    onDismissRequest = { dismissedAccessibilityReminder = true },
                    title = { Text(stringResource(R.string.accessibility_required_dialog_title)) },
                    text = { Text(stringResource(R.string.accessibility_required_dialog_body)) },
                    confirmButton = {
                        TextButton(onClick = {
                            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                        }) {
                            Text(stringResource(R.string.settings))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { dismissedAccessibilityReminder = true }) {
                            Text(stringResource(R.string.maybe_later))
                        }
                    },
                )
            }

            // Only phone access and accessibility decide the wording; the other steps are treated
            // as optional.
            if (setupCompleted) {
                AlertDialog(
                    onDismissRequest = { setupCompleted = false },
                    title = {
                        Text(
                            if (phoneReady && accessibilityReady) "Congratulations!" else "Setup guide complete",
                        )
                    },
                    text = {
                        Text(
                            if (phoneReady && accessibilityReady) {
                                "Enjoy Bingwa Homas Automation!"
                            } else {
                                "Enable Phone and USSD Accessibility before running offers."
                            },
                        )
                    },
                    confirmButton = { TextButton(onClick = { setupCompleted = false }) { Text("Close") } },
                )
            }

            if (setupVisible) {
                // Step 8, the only value left after the clamping and capping, falls to the else
                // branch.
                val title = when (setupStep) {
                    0 -> "Let’s get started"
                    1 -> "Phone and SIM"
                    2 -> "USSD Accessibility"
                    3 -> "SMS payment matching"
                    4 -> "Notifications"
                    5 -> "Battery settings"
                    6 -> "Execution SIM"
                    7 -> "Your offers"
                    else -> "Subscription"
                }
                val summary = when (setupStep) {
                    0 -> "Set up Bingwa Homas Automation. Each step opens the settings or app screen you need."
                    1 -> if (phoneReady) "Phone access is enabled." else "Allow Bingwa to identify your SIM and dial offers."
                    2 -> if (accessibilityReady) "Bingwa Accessibility is connected." else "Enable Bingwa USSD Accessibility to run advanced offers."
                    3 -> if (smsReady) "SMS permissions are granted." else "Allow SMS access if you want Bingwa to match incoming M-PESA receipts."
                    4 -> if (notificationsReady) "Notifications are allowed." else "Allow notifications for processing and setup alerts."
                    5 -> if (batteryReady) "Bingwa is exempt from battery optimization." else "Open battery settings if Android is stopping Bingwa in the background."
                    6 -> "Open Profile and select the SIM Bingwa should use for executions."
                    7 -> "Open Offers to import your starter offers or add your own. Review the prices and active hours."
                    else -> "Open Subscription to choose a plan, buy tokens, or redeem a gift code."
                }
                // The empty dismiss handler means tapping outside or pressing back leaves the
                // guide open; only Finish or an Open button hides it.
                AlertDialog(
                    onDismissRequest = {},
                    title = { Text(title) },
                    text = {
                        Column(
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The intro shows no counter; on step 4, for example, it reads "Step 4
                            // of 8" and the bar is half full.
                            if (setupStep > 0) {
                                Text("Step $setupStep of 8")
                                LinearProgressIndicator(
                                    progress = { setupStep / 8f },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                            Text(summary)

                            // Steps 1 to 5 show their button only while that item is not ready.
                            // Steps 6 to 8 have no readiness check, so their buttons always show.
                            when (setupStep) {
                                // The result returns through phonePermissionLauncher, which bumps
                                // statusRevision so this button disappears once both permissions
                                // are granted.
                                1 -> if (!phoneReady) OutlinedButton(
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = {
                                        phonePermissionLauncher.launch(
                                            arrayOf(
                                                Manifest.permission.READ_PHONE_STATE,
                                                Manifest.permission.CALL_PHONE,
                                            ),
                                        )
                                    },
                                ) { Text("Allow Phone and SIM") }

                                // Nothing is returned from the settings screen; the change is
                                // picked up when onResume bumps statusRevision.
                                2 -> if (!accessibilityReady) OutlinedButton(
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = {
                                        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                                    },
                                ) { Text("Open Accessibility settings") }

                                3 -> if (!smsReady) OutlinedButton(
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = {
                                        extraPermissionLauncher.launch(
                                            arrayOf(
                                                Manifest.permission.RECEIVE_SMS,
                                                Manifest.permission.READ_SMS,
                                            ),
                                        )
                                    },
                                ) { Text("Allow SMS") }

                                // POST_NOTIFICATIONS is a runtime permission only from API 33, so
                                // the button also requires that level.
                                4 -> if (!notificationsReady && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) OutlinedButton(
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = {
                                        extraPermissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                                    },
                                ) { Text("Allow notifications") }

                                // Opens the system list of battery optimization settings, not a
                                // direct exemption request for this app.
                                5 -> if (!batteryReady) OutlinedButton(
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = {
                                        startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                                    },
                                ) { Text("Open battery settings") }

                                // Does not change the step itself; the step advances only when
                                // BingwaApp calls the handled callback.
                                6 -> OutlinedButton(
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = {
                                        openSetupPage("Profile")
                                    },
                                ) { Text("Open Profile") }

                                7 -> OutlinedButton(
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = {
                                        openSetupPage("Offers")
                                    },
                                ) { Text("Open Offers") }

                                8 -> OutlinedButton(
                                    modifier = Modifier.fillMaxWidth(),
                                    onClick = {
                                        openSetupPage("Subscription")
                                    },
                                ) { Text("Open Subscription") }
                            }
                        }
                    },
                    dismissButton = {
                        if (setupStep > 0) TextButton(
                            onClick = { advanceTo(prefs, setupStep - 1) },
                        ) { Text("Back") }
                    },
                    confirmButton = {
                        Button(
                            onClick = {
                                if (setupStep == 8) {
                                    // Only the last step finishes the guide; Back is offered only
                                    // above 0 and Next only below 8, so the step stays within
                                    // 0..8.
                                    finishGuide(prefs)
                                } else {
                                    advanceTo(prefs, setupStep + 1)
                                }
                            },
                        ) {
                            // The intro and the last step get their own labels; every other step
                            // shows Next.
                            Text(
                                when (setupStep) {
                                    0 -> "Get started"
                                    8 -> "Finish"
                                    else -> "Next"
                                },
                            )
                        }
                    },
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Live portal updates only run while this activity is visible.
        portalSyncJob = lifecycleScope.launch {
            // Runs in lifecycleScope and is given the application context rather than the
            // activity.
            OnlinePortal.syncWhileOpen(applicationContext)
        }
    }

    override fun onStop() {
        // Clearing the job lets the next onStart launch a fresh sync; without the cancel, each
        // return to the foreground would add another one.
        portalSyncJob?.cancel()
        portalSyncJob = null
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs on return from system settings and permission screens, so the
        // statusRevision bump below is what refreshes the guide after the user changes something
        // there.
        MpesaAutomation.resume(this)
        ExistingMpesaImport.startIfAllowed(this)
        statusRevision++
    }

    /**
     * Saves with apply, an asynchronous write, so the guide reopens at this step after the process
     * restarts. There is no clamping here; the callers keep the value within 0..8.
     */
    private fun advanceTo(prefs: SharedPreferences, step: Int) {
        setupStep = step
        prefs.edit().putInt("guided_setup_step", step).apply()
    }

    /**
     * Hiding the guide clears the way for BingwaApp to show the page named in setupDestination.
     */
    private fun openSetupPage(destination: String) {
        setupDestination = destination
        setupVisible = false
    }

    /**
     * Writes the completion flag and setup_dismissed and removes the saved step, so a later reset
     * of the completion flag would restart the guide at step 0.
     */
    private fun finishGuide(prefs: SharedPreferences) {
        prefs.edit()
            .putBoolean("guided_setup_complete", true)
            .putBoolean("setup_dismissed", true)
            .remove("guided_setup_step")
            .apply()
        // Clearing the destination removes BingwaApp's callback, so no pending page visit can
        // reopen the guide after it is finished.
        setupDestination = null
        setupVisible = false
        setupCompleted = true
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Both permissions must be granted; granting only one leaves the phone step not ready.
     */
    private fun hasPhonePermissions(): Boolean {
        return listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
            .all {
                ContextCompat.checkSelfPermission(this, it) ==
                    PackageManager.PERMISSION_GRANTED
            }
    }

    private fun hasAccessibility(): Boolean {
        val manager = getSystemService(ACCESSIBILITY_SERVICE) as AccessibilityManager
        val expected = ComponentName(this, InteractiveUssdAccessibilityService::class.java)
        // FEEDBACK_ALL_MASK asks for enabled services of every feedback type. Services without resolved
        // info are skipped, and a match needs this app's package and the exact USSD service class.
        return manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK).any { service ->
            val info = service.resolveInfo?.serviceInfo
            info != null && ComponentName(info.packageName, info.name) == expected
        }
    }
}
