/*
 * Runs a one-time background scan of the whole SMS inbox through MpesaInbox, once READ_SMS is
 * granted. A flag in preferences records completion so that later calls do nothing. An atomic flag
 * keeps at most one scan running, and inProgress and failed expose that state to callers.
 */
package co.belrovik.automation.engine.messages

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

object ExistingMpesaImport {
    private val running = AtomicBoolean(false)

    val inProgress: Boolean get() = running.get()

    @Volatile
    var failed: Boolean = false
        private set

    fun startIfAllowed(context: Context) {
        val app = context.applicationContext
        if (app.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) return
        val prefs = app.getSharedPreferences("bingwa_sms_import", Context.MODE_PRIVATE)
        // compareAndSet lets exactly one caller start a thread while no scan is running.
        if (prefs.getBoolean("initial_import_v2_complete", false) || !running.compareAndSet(false, true)) return
        failed = false
        Thread {
            try {
                // The scan covers everything from time 0 to just past the current moment.
                MpesaInbox(app).use { inbox ->
                    inbox.scan(app, 0L, System.currentTimeMillis() + 1L)
                }
                // Completion is recorded only after the scan returns normally, so a failed run is
                // attempted again on the next call.
                prefs.edit().putBoolean("initial_import_v2_complete", true).commit()
            } catch (failure: RuntimeException) {
                failed = true
                Log.w(
                    "BingwaMessages",
                    "Existing M-PESA import failed: ${failure.javaClass.simpleName}",
                )
            } finally {
                // This is cleared in finally so that a later call can start a new scan, even when
                // a failure is not a RuntimeException.
                running.set(false)
            }
        }.start()
    }
}
