/*
 * Robolectric tests of the player screen, reached through MainActivity and FakeServer. They check
 * that channel changes request the right stream URL and that an HTTP error marks a channel dead.
 * They also check that a failing hardware decoder leads to software decoding and then to
 * VlcPlayerScreen, that the retry button returns to ExoPlayer, and how DiagRenderersFactory
 * filters video decoders. Fake codecs are registered through Robolectric's ShadowMediaCodecList
 * and ShadowMediaCodec.
 */
package cr.reycom.tvapp

import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** Reproductor desde MainActivity: zapping, canal caído, respaldo por software y pantalla sin VLC. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val server = FakeServer()
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server).around(ui)

    /**
     * Sends a down event and an up event, as a physical remote does; the player acts only on the
     * down.
     */
    private fun tecla(code: Int) = ui.runOnUiThread {
        ui.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        ui.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * hw sets both flags, so a hardware codec is never software-only and the reverse. Video
     * capabilities also get one color format and no profile levels.
     */
    private fun codec(nombre: String, mime: String, hw: Boolean) = ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName(nombre).setIsHardwareAccelerated(hw).setIsSoftwareOnly(!hw)
            .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                .apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(0x7F420888)).setProfileLevels(arrayOf()) }.build())
            .build()
    )

    @Test
    fun zapPideElStreamYFlechasCambianDeCanal() {
        ui.login()
        ui.onNodeWithText("Noticias 24").performClick()
        // Opening a channel shows up at the server as a GET of its /live/ URL.
        ui.esperar { "/live/ana/s3creta/101.ts" in server.rutas() }
        Thread.sleep(300) // el error del canal 101 queda pendiente al cambiar: no debe frenar al 102
        tecla(KeyEvent.KEYCODE_DPAD_RIGHT)
        ui.esperar { "/live/ana/s3creta/102.ts" in server.rutas() }
        // Cleared so the next wait only passes on a new request for 101.
        server.pedidos.clear()
        tecla(KeyEvent.KEYCODE_DPAD_LEFT)
        ui.esperar { "/live/ana/s3creta/101.ts" in server.rutas() }
        ui.esperarTexto("1. Noticias 24")
        tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        ui.esperarTexto("Llenar")
        // A fresh view model reads 1, so the chosen scale mode is persisted.
        assertEquals(1, AppViewModel(ui.activity.application).scaleMode)
    }

    @Test
    fun stream404MarcaElCanalCaido() {
        // A 404 on 101 makes ExoPlayer fail with an IO error, which the player maps to a dead
        // channel.
        server.stream[101] = MockResponse().setResponseCode(404)
        ui.login()
        ui.onNodeWithText("Noticias 24").performClick()
        ui.esperar { ui.vm().isDead(101) }
        ui.esperarTexto("No se pudo abrir el canal", sub = true)
        // Back returns to the list, where the row now shows the no-signal mark.
        ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }
        ui.esperarTexto("✖ Sin señal")
    }

    @Test
    fun fallaDelDecodificadorPasaASoftwareYLuegoAlAparato() {
        // Un decodificador MP3 "por hardware" que falla al configurarse; el stream es MP3.
        codec("c2.vendor.mp3.decoder", "audio/mpeg", hw = true)
        // onConfigured throws, so configuring this decoder always fails.
        ShadowMediaCodec.addDecoder("c2.vendor.mp3.decoder", ShadowMediaCodec.CodecConfig(4096, 4096, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(entrada: java.nio.ByteBuffer, salida: java.nio.ByteBuffer) = Unit
            override fun onConfigured(f: MediaFormat?, s: android.view.Surface?, c: android.media.MediaCrypto?, fl: Int) = error("falla HW")
        }))
        // One 417-byte frame with a fixed four-byte start, repeated 40 times into a single buffer.
        val trama = ByteArray(417).also { byteArrayOf(-1, -5, -112, 0).copyInto(it) }
        val mp3 = Buffer().apply { repeat(40) { write(trama) } }
        // Each channel gets its own copy of the buffer.
        for (id in 101..103) server.stream[id] = MockResponse().setBody(mp3.copy())
        ui.login()
        ui.onNodeWithText("Noticias 24").performClick()
        // The hardware decoder fails, the channel is retried in software, and that attempt also
        // ends in a decoder error, which moves it to VlcPlayerScreen.
        ui.esperarTexto("Este canal no se puede ver en este equipo.")
        assertTrue(ui.vm().needsSw(101) && ui.vm().needsVlc(101))
        // One marked channel is not enough to set deviceDefaultSw.
        assertFalse(ui.vm().deviceDefaultSw)
        tecla(KeyEvent.KEYCODE_DPAD_RIGHT)
        ui.esperar { ui.vm().needsVlc(102) }
        tecla(KeyEvent.KEYCODE_DPAD_RIGHT)
        ui.esperar { ui.vm().needsVlc(103) }
        // Once the same failure has happened on 102 and 103, the view model switches the whole
        // device to software decoding.
        assertTrue(ui.vm().deviceDefaultSw)
    }

    @Test
    fun canalMarcadoVaASinVlcYReintentarVuelveAExoPlayer() {
        ui.login()
        // Marking the channel before opening it makes PlayerScreen start in VlcPlayerScreen.
        ui.vm().markVlc(102)
        ui.onNodeWithText("Deportes").performClick()
        ui.esperarTexto("Este canal no se puede ver en este equipo.")
        // The retry clears the mark and returns to ExoPlayerScreen.
        ui.onNodeWithText("Reintentar este canal").performClick()
        ui.onNodeWithText("Este canal no se puede ver en este equipo.").assertDoesNotExist()
        ui.onNodeWithText("2. Deportes").assertExists()
        assertFalse(ui.vm().needsVlc(102))
    }

    @Test
    fun selectorDeDecodificadores() {
        codec("c2.vendor.avc.decoder", "video/avc", hw = true)
        codec("c2.android.avc.decoder", "video/avc", hw = false)
        codec("c2.vendor.aac.decoder", "audio/mp4a-latm", hw = true)
        fun nombres(forzar: Boolean, mime: String): List<String> {
            // MediaCodecUtil caches decoder lists per MIME type; clearing the cache makes each
            // call see the codecs registered right now.
            MediaCodecUtil.clearDecoderInfoCache()
            val video = DiagRenderersFactory(ui.activity) { forzar }
                .createRenderers(Handler(Looper.getMainLooper()), object : androidx.media3.exoplayer.video.VideoRendererEventListener {},
                    object : androidx.media3.exoplayer.audio.AudioRendererEventListener {}, { }, { })
                .filterIsInstance<MediaCodecVideoRenderer>().single()
            // The selector is a private field of MediaCodecRenderer, so it is read by reflection.
            val sel = MediaCodecRenderer::class.java.getDeclaredField("mediaCodecSelector").apply { isAccessible = true }.get(video) as MediaCodecSelector
            return sel.getDecoderInfos(mime, false, false).map { it.name }
        }
        // When not forced, both the hardware and the software decoder stay, hardware first.
        assertEquals(listOf("c2.vendor.avc.decoder", "c2.android.avc.decoder"), nombres(false, "video/avc"))
        // When forced, only the software AVC decoder is left.
        assertEquals(listOf("c2.android.avc.decoder"), nombres(true, "video/avc"))
        // Sin decodificador por software se conserva la lista completa; el audio no se filtra.
        assertEquals(listOf("c2.vendor.aac.decoder"), nombres(true, "audio/mp4a-latm"))
        // After the reset only a hardware AVC decoder exists, so forcing has nothing to narrow to
        // and keeps it.
        ShadowMediaCodecList.reset()
        codec("c2.vendor.avc.decoder", "video/avc", hw = true)
        assertEquals(listOf("c2.vendor.avc.decoder"), nombres(true, "video/avc"))
    }
}
