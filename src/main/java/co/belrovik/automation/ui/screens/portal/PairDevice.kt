/*
 * Passes the entered code to OnlinePortal.pair, then marks the phone linked, clears the code
 * field, starts PortalExecutionService and tries a first snapshot upload.
 */
package co.belrovik.automation.ui.screens.portal

import android.content.Context
import androidx.compose.runtime.MutableState
import co.belrovik.automation.engine.portal.OnlinePortal
import co.belrovik.automation.engine.portal.PortalExecutionService
import co.belrovik.automation.engine.portal.pair
import co.belrovik.automation.engine.portal.pushSnapshot

internal suspend fun pairDevice(
    app: Context,
    code: MutableState<String>,
    linked: MutableState<Boolean>,
    notice: MutableState<String?>,
) {
    // If this call throws, linked and code keep their values and none of the later steps run.
    OnlinePortal.pair(app, code.value)
    linked.value = true
    code.value = ""
    PortalExecutionService.start(app)
    notice.value = "Device paired. Sending the first snapshot\u2026"
    // When pushSnapshot returns false, the interim notice stays.
    if (pushSnapshot(app)) notice.value = "Device paired and snapshot sent."
}
