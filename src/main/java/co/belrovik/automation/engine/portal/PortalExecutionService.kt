/*
 * Keeps a foreground service with an ongoing low-importance notification and runs the portal work
 * in one coroutine on Dispatchers.Default. start() asks the system to start the service in the
 * foreground. Each onStartCommand posts the notification again and launches the worker only if
 * none is active. onDestroy cancels that worker.
 */
package co.belrovik.automation.engine.portal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PortalExecutionService : Service() {
    private var worker: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = checkNotNull(getSystemService(NotificationManager::class.java))
        // Re-creating an existing channel does not fail, so this can run on every start command.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Bingwa portal", NotificationManager.IMPORTANCE_LOW)
        )
        // The tap action is null when the package has no launch intent, so the notification then
        // has no content intent.
        val openApp = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setContentTitle("Bingwa portal connected")
            .setContentText("Listening for executions from your linked portal")
            .setOngoing(true)
            .setContentIntent(openApp)
            .build()
        // A service started with startForegroundService must call startForeground promptly, so
        // this runs before the link check.
        startForeground(NOTIFICATION, notification)
        if (worker?.isActive != true) {
            worker = CoroutineScope(Dispatchers.Default).launch {
                // With no link, the service stops itself instead of staying in the foreground.
                if (!hasLink(applicationContext)) {
                    stopSelf()
                    return@launch
                }
                launchBackgroundLoops(applicationContext)
            }
        }
        // START_STICKY asks the system to restart the service after it is killed, which calls this
        // method again with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        worker?.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "bingwa_portal_execution"
        private const val NOTIFICATION = 2915

        fun start(context: Context) {
            context.startForegroundService(Intent(context, PortalExecutionService::class.java))
        }
    }
}
