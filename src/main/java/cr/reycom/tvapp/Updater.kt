/*
 * Reads a JSON manifest from the update site and, when it lists a higher versionCode than the
 * installed package, downloads the APK and hands it to the system installer. check returns an Info
 * that downloadAndInstall then takes. Both calls do blocking network I/O on the caller's thread,
 * so Android will not let them run on the main thread. The manifest and APK names come from
 * BuildConfig, and the base URL comes from the reycomtv.updates system property when it is set.
 */
package cr.reycom.tvapp

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Actualizador por side-loading: consulta el manifiesto compatible.json en el
 * sitio, y si hay versión mayor, baja el APK y lanza el instalador del sistema.
 * La APK debe estar firmada como la instalada y con versionCode mayor; Android
 * pide confirmar la instalación.
 */
object Updater {
    private val BASE = System.getProperty("reycomtv.updates") ?: "https://apps.streambox.example"
    private const val MANIFEST = BuildConfig.UPDATE_MANIFEST
    private const val APK = BuildConfig.UPDATE_APK

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    data class Info(val versionCode: Long, val versionName: String, val url: String, val notes: String)

    @Suppress("DEPRECATION")
    fun currentVersionCode(ctx: Context): Long {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists from API 28 on. Older releases only expose the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode
        } else {
            pi.versionCode.toLong()
        }
    }

    /** Devuelve el Info si hay actualización disponible, o null si ya está al día. */
    fun check(ctx: Context): Info? {
        // Network errors propagate to the caller. A missing versionCode or versionName, or a body
        // that is not JSON, makes JSONObject throw.
        client.newCall(Request.Builder().url("$BASE/$MANIFEST").build()).execute().use { resp ->
            val body = resp.body?.string() ?: throw IllegalStateException("respuesta vacía")
            val o = JSONObject(body)
            // url falls back to BASE/APK when the manifest leaves it out. For example, a manifest
            // with versionCode 12 against installed 11 returns Info, while 11 against 11 returns
            // null.
            val info = Info(
                versionCode = o.getLong("versionCode"),
                versionName = o.getString("versionName"),
                url = o.optString("url", "$BASE/$APK"),
                notes = o.optString("notes", ""),
            )
            return if (info.versionCode > currentVersionCode(ctx)) info else null
        }
    }

    /** Descarga el APK y lanza el instalador del sistema. */
    fun downloadAndInstall(ctx: Context, info: Info) {
        val dir = File(ctx.getExternalFilesDir(null), "update").apply { mkdirs() }
        // Every download writes to the same update.apk, so each one replaces the file from the
        // previous run.
        val apk = File(dir, "update.apk")
        client.newCall(Request.Builder().url(info.url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("descarga HTTP ${resp.code}")
            val input = resp.body?.byteStream() ?: throw IllegalStateException("descarga vacía")
            apk.outputStream().use { out -> input.copyTo(out) }
        }
        // The authority must match a FileProvider declared as <package>.fileprovider.
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(intent)
    }
}
