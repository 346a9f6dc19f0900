/*
 * Pairs this phone with the portal: under the portal lock, it refuses if credentials already
 * exist, posts the code and model name, then saves the returned credentials.
 */
package co.belrovik.automation.engine.portal

import android.content.Context
import android.os.Build
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun OnlinePortal.pair(
    context: Context,
    code: String,
) = withContext(Dispatchers.IO) {
    lock.withLock {
        check(!credentials(context).baseFile.exists()) { "Unlink this phone first." }
        request(
            "/api/device/pair",
            "POST",
            JSONObject()
                .put("code", code.trim().uppercase(Locale.ROOT))
                .put("name", Build.MODEL.take(80).ifBlank { "Bingwa phone" }),
        ).also { saveDeviceCredentials(context, it) }
        Unit
    }
}
