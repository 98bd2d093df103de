/*
 * Builds a device identity from ANDROID_ID, manufacturer and model, and detects television UI
 * mode. deviceId hashes "androidId|manufacturer|model" with SHA-256, keeps the first 8 bytes and
 * prints each as two lowercase hex digits, giving 16 characters. The same three inputs always give
 * the same id.
 */
package cr.reycom.tvapp

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

/** Identidad estable del aparato para el check-in y la telemetría. */
object DeviceFingerprint {
    /**
     * A null ANDROID_ID becomes an empty string, so deviceId still has something to hash.
     */
    fun androidId(ctx: Context): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** Hash hex (16 dígitos) del ANDROID_ID, fabricante y modelo. */
    fun deviceId(ctx: Context): String =
        MessageDigest.getInstance("SHA-256")
            .digest("${androidId(ctx)}|${Build.MANUFACTURER}|${Build.MODEL}".toByteArray())
            .take(8)
            .joinToString("") { "%02x".format(it) }
}

/** ¿Corre en modo de interfaz TV? (check-in y VlcPlayerScreen) */
fun isTelevision(ctx: Context): Boolean =
    (ctx.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
