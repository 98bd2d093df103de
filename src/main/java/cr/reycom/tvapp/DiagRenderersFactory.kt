/*
 * Extends the default ExoPlayer renderers factory so that, whenever the supplied provider returns
 * true, video decoders are narrowed to software ones. Extension renderers are turned on. Decoder
 * fallback is also on, so if a chosen decoder fails to initialize, the player can move to the next
 * one in the list.
 */
package cr.reycom.tvapp

import android.content.Context
import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener

@OptIn(UnstableApi::class)
class DiagRenderersFactory(ctx: Context, private val forceSwProvider: () -> Boolean) : DefaultRenderersFactory(ctx) {
    init {
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_ON)
        setEnableDecoderFallback(true)
    }

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>
    ) {
        // Con decodificación por software forzada, se prefieren los decodificadores de video no acelerados
        val selector = MediaCodecSelector { mime, secure, tunneling ->
            val infos = mediaCodecSelector.getDecoderInfos(mime, secure, tunneling)
            // The provider is called on every decoder query, not once at construction, so its
            // current value applies each time decoders are listed. Audio and other non-video types
            // always pass through unchanged.
            if (forceSwProvider() && mime.startsWith("video/")) {
                // If no software decoder exists for the type, the full list is returned instead of
                // an empty one, so the hardware decoders remain available.
                val sw = infos.filter { !it.hardwareAccelerated }
                if (sw.isNotEmpty()) return@MediaCodecSelector sw
            }
            infos
        }
        super.buildVideoRenderers(context, extensionRendererMode, selector, enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out)
    }
}
