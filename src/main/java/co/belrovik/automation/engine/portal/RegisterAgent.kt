/*
 * Registers an agent with the portal and stores the returned device credentials, all under the
 * portal lock. It refuses to run if this phone already has a stored credentials file.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Creates an agent account, links this phone to it and stores the returned device credentials. */
suspend fun registerAgent(context: Context, name: String, email: String, phone: String, password: String) {
    withContext(Dispatchers.IO) {
        OnlinePortal.lock.withLock {
            // The check and the save share one lock hold, so two concurrent registrations cannot
            // both pass the check and both store credentials.
            check(!OnlinePortal.credentials(context).baseFile.exists()) { "Unlink this phone first." }
            val body = JSONObject().put("name", name.trim()).put("email", email.trim())
                .put("phone", phone.trim()).put("password", password)
            // The model name is cut to 80 characters, and a blank model falls back to a fixed
            // default.
            val model = Build.MODEL.take(80).ifBlank { "Bingwa phone" }
            val response = OnlinePortal.request("/api/device/register", "POST", body.put("deviceName", model))
            OnlinePortal.saveDeviceCredentials(context, response)
        }
    }
}
