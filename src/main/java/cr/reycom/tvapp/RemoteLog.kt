/*
 * Sends every log line to logcat and, in batches, to a backend's /log endpoint by HTTP POST. init
 * builds a short device tag from the model name and the last four characters of the device ID. log
 * prefixes that tag, masks passwords in /live/ URLs and queues the line. The first log call starts
 * a single daemon thread that wakes every 1200 ms and drains the whole queue into one
 * newline-separated text/plain body. A failed send drops that batch, because flushed lines have
 * already left the queue.
 */
package cr.reycom.tvapp

import android.content.Context
import android.os.Build
import android.util.Log
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Telemetría mínima: cada línea se loguea localmente (logcat) y se manda al
 * backend (fire-and-forget) desde un hilo en segundo plano.
 */
object RemoteLog {
    /**
     * The base address can be set with the reycomtv.backend system property, and /log is always
     * appended.
     */
    private val ENDPOINT = (System.getProperty("reycomtv.backend") ?: "http://203.0.113.10:28901") + "/log"
    private val client = OkHttpClient()
    private val q = ConcurrentLinkedQueue<String>()

    /**
     * This value is used until init runs. It is written there and read from any logging thread.
     */
    @Volatile private var tag: String = "dev-????"
    @Volatile private var started = false

    // Oculta la contraseña en URLs /live/<user>/<pass>/
    private val PASS_IN_URL = Regex("(/live/[^/]+/)[^/]+(/)")

    /** Quita la contraseña Xtream de una URL antes de mandarla al log remoto. */
    fun redact(s: String): String = PASS_IN_URL.replace(s, "$1***$2")

    fun init(ctx: Context) {
        val id = runCatching { DeviceFingerprint.deviceId(ctx).takeLast(4) }.getOrDefault("????")
        // Keeps only ASCII letters and digits, up to 14 characters. A model with none gives the
        // tag dev-???? when the ID lookup also fails.
        val model = Build.MODEL.replace(Regex("[^A-Za-z0-9]"), "").take(14)
        tag = "${model.ifBlank { "dev" }}-$id"
    }

    /** Loguea local + envía al backend (async). Segura desde cualquier hilo. */
    fun log(line: String) {
        val msg = "[$tag] ${redact(line)}"
        Log.i("TvPoC", msg)
        q.add(msg)
        ensureStarted()
    }

    @Synchronized
    private fun ensureStarted() {
        // Together with @Synchronized, this check-then-set makes sure only one flusher thread is
        // started, even when many threads log at once.
        if (started) return
        started = true
        thread(isDaemon = true, name = "remote-log") {
            while (true) {
                try {
                    Thread.sleep(1200)
                } catch (e: InterruptedException) {
                    return@thread
                }
                flush()
            }
        }
    }

    private fun flush() {
        if (q.isEmpty()) return
        val sb = StringBuilder()
        while (true) {
            val l = q.poll() ?: break
            sb.append(l).append('\n')
        }
        try {
            client.newCall(
                Request.Builder()
                    .url(ENDPOINT)
                    .post(sb.toString().toRequestBody("text/plain".toMediaType()))
                    .build()
            ).execute().close()
        } catch (_: Exception) {
            // sin red: silencioso; el log local de logcat sigue disponible
        }
    }
}
