/*
 * Describes the live-TV HTTP API as a Retrofit interface and builds stream URLs from the same base
 * URL and credentials. Every request goes to player_api.php with username and password as query
 * parameters. The action fixed in each annotation selects the live list or the short EPG; without
 * an action, the request is the login.
 */
package cr.reycom.tvapp

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/** Cliente del protocolo player_api.php del servidor de TV en vivo. */
object Xtream {
    /**
     * One OkHttp client is shared by every Api built through api(), so they share its connection
     * pool.
     */
    private val client = OkHttpClient()
    /**
     * Unknown JSON keys are skipped, so the response classes only need the fields they read.
     */
    private val json = Json { ignoreUnknownKeys = true }

    interface Api {
        @GET("player_api.php")
        suspend fun login(@Query("username") user: String, @Query("password") pass: String): LoginResponse

        @GET("player_api.php?action=get_live_streams")
        suspend fun liveStreams(@Query("username") user: String, @Query("password") pass: String): List<LiveStream>

        @GET("player_api.php?action=get_short_epg")
        suspend fun shortEpg(
            @Query("username") user: String,
            @Query("password") pass: String,
            @Query("stream_id") streamId: Int,
            @Query("limit") limit: Int,
        ): ShortEpgResponse
    }

    /**
     * Retrofit requires baseUrl to end in '/', and streamUrl appends "live/" directly, so both
     * rely on that trailing slash. A new Retrofit instance is built on every call.
     */
    fun api(baseUrl: String): Api = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(Api::class.java)

    /** URL del canal en vivo: <baseUrl>live/<user>/<pass>/<streamId>.ts */
    fun streamUrl(baseUrl: String, user: String, pass: String, streamId: Int): String =
        "${baseUrl}live/$user/$pass/$streamId.ts"
}
