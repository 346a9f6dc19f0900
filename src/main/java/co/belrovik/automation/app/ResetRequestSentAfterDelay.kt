/*
 * Waits 1400 milliseconds, then sets the flag to false; cancelling earlier leaves it set.
 */
package co.belrovik.automation.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetRequestSentAfterDelay(requestSent: MutableState<Boolean>) {
  delay(1400)
  requestSent.value = false
}
