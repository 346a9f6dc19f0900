/*
 * Fetches setup warnings using the application context, returning null instead of throwing when
 * the lookup fails.
 */
package co.belrovik.automation.app

import android.content.Context
import co.belrovik.automation.engine.messages.MpesaAutomation

internal suspend fun loadSetupWarnings(context: Context): List<MpesaAutomation.SetupWarning>? {
  return runCatching { MpesaAutomation.setupWarnings(context.applicationContext) }.getOrNull()
}
