/*
 * Calls pushSnapshot and reports the result in notice; a false return is shown as a request to
 * pair the phone first.
 */
package co.belrovik.automation.ui.screens.portal

import android.content.Context
import androidx.compose.runtime.MutableState
import co.belrovik.automation.engine.portal.pushSnapshot

internal suspend fun syncSnapshot(app: Context, notice: MutableState<String?>) {
    val ok = pushSnapshot(app)
    notice.value = if (ok) "Snapshot sent." else "Pair this phone first."
}
