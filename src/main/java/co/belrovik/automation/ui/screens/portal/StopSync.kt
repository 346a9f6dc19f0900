/*
 * Calls unlinkPortal, and only after it returns sets linked to false, so an exception leaves the
 * screen showing the phone as linked.
 */
package co.belrovik.automation.ui.screens.portal

import android.content.Context
import androidx.compose.runtime.MutableState
import co.belrovik.automation.engine.portal.unlinkPortal

internal suspend fun stopSync(
    app: Context,
    linked: MutableState<Boolean>,
    notice: MutableState<String?>,
) {
    unlinkPortal(app)
    linked.value = false
    notice.value =
        "Sync stopped on this phone. Previously uploaded data remains in the portal."
}
