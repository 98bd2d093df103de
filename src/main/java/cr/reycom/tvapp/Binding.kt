/*
 * Builds a JSON description of the contract and device on the calling thread and logs it. It then
 * posts the JSON to a check-in endpoint from a background daemon thread, so the caller never waits
 * on the network. The endpoint base comes from a system property when one is set, and a fixed
 * default otherwise.
 */
package cr.reycom.tvapp

import android.content.Context
import android.os.Build
import android.util.Log
import kotlin.concurrent.thread
import kotlin.io.use
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Binding {
    /**
     * Evaluated once, when the object is first used, so setting the property later has no effect.
     */
    private val CHECKIN_URL = (System.getProperty("reycomtv.backend") ?: "http://203.0.113.10:28901") + "/checkin"
    private val client = OkHttpClient()

    /** POST de check-in con datos del TV/contrato. Los errores de red se ignoran. */
    fun checkIn(ctx: Context, numContrato: String) {
        // A failed package lookup or a null versionName both leave the version as an empty string.
        val ver = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: ""
        val payload = JSONObject(
            mapOf(
                "num_contrato" to numContrato,
                "device_id" to DeviceFingerprint.deviceId(ctx),
                "android_id" to DeviceFingerprint.androidId(ctx),
                "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
                "version" to ver,
                "is_tv" to isTelevision(ctx)
            )
        )
        Log.i("Binding", "check-in: $payload")
        // A daemon thread does not keep the process alive while a request is pending, and any
        // exception, such as an unreachable host, is caught and dropped.
        thread(name = "checkin", isDaemon = true) {
            try {
                val req = Request.Builder()
                    .url(CHECKIN_URL)
                    .post(payload.toString().toRequestBody("application/json".toMediaType()))
                    .build()
                // use closes the response, which releases the connection even though the body is
                // never read.
                client.newCall(req).execute().use { /* ignorar respuesta */ }
            } catch (e: Exception) {
            }
        }
    }
}
