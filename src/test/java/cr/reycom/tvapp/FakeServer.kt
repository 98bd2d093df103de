/*
 * A JUnit rule that runs a MockWebServer on the port given by the reycomtv.port system property
 * and answers every request from one dispatcher. Each request is recorded in pedidos so tests can
 * inspect paths and bodies. auth, manifiesto and stream let a test change the login result, the
 * update manifest and individual stream responses, either before the run or during it.
 */
package cr.reycom.tvapp

import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource

/** Servidor de prueba en el puerto que fija el pom: player_api.php, /live/, /checkin, /log y actualizaciones. */
class FakeServer : ExternalResource() {
    /**
     * Ids and names returned by get_live_streams, in list order.
     */
    val canales = listOf(101 to "Noticias 24", 102 to "Deportes", 103 to "Cine Clásico")
    var auth = 1
    /**
     * Sent as versionCode in /compatible.json.
     */
    var manifiesto = 63
    /**
     * Per-stream response overrides, keyed by stream id; ids without an entry get the body "ts".
     */
    val stream = mutableMapOf<Int, MockResponse>()
    /**
     * Copy-on-write, because the dispatcher appends from server threads while tests read and clear
     * the list.
     */
    val pedidos = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer()

    fun rutas() = pedidos.map { it.path!! }
    /**
     * clone() reads a copy of each body, so repeated calls return the same text. The bodies of all
     * requests to ruta are joined in arrival order.
     */
    fun cuerpo(ruta: String) = pedidos.filter { it.path == ruta }.joinToString("") { it.body.clone().readUtf8() }
    fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                pedidos += request
                val u = request.requestUrl!!
                // The two action checks come first because those requests share the
                // /player_api.php path with the plain login request.
                val body = when {
                    u.queryParameter("action") == "get_live_streams" ->
                        canales.joinToString(",", "[", "]") { (id, n) -> """{"stream_id":$id,"name":"$n","num":1}""" }
                    u.queryParameter("action") == "get_short_epg" -> {
                        // The current program started 600 s ago and ends in 1200 s; the next one
                        // runs from +1200 s to +4800 s. Titles are sent as Base64 and timestamps
                        // as strings.
                        val t = System.currentTimeMillis() / 1000
                        """{"epg_listings":[{"title":"${b64("Informe Ø")}","start_timestamp":"${t - 600}","stop_timestamp":"${t + 1200}"},
                           {"title":"${b64("Película")}","start_timestamp":"${t + 1200}","stop_timestamp":"${t + 4800}"}]}"""
                    }
                    u.encodedPath == "/player_api.php" -> """{"user_info":{"auth":$auth,"status":"Active"},"server_info":{}}"""
                    u.encodedPath.startsWith("/live/") ->
                        return stream[u.pathSegments.last().removeSuffix(".ts").toInt()] ?: MockResponse().setBody("ts")
                    u.encodedPath == "/compatible.json" ->
                        """{"versionCode":$manifiesto,"versionName":"0.8.0","url":"${server.url("/compatible.apk")}"}"""
                    else -> "ok"
                }
                return MockResponse().setBody(body)
            }
        }
        // The !! makes start fail when the property is unset.
        server.start(System.getProperty("reycomtv.port")!!.toInt())
    }

    /**
     * Stops the server mid-test to simulate having no network; after() still calls shutdown when
     * the test ends.
     */
    fun apagar() = server.shutdown()

    override fun after() = server.shutdown()
}
