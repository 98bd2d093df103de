/*
 * Plays the current channel with one of two players: ExoPlayerScreen by default, or
 * VlcPlayerScreen for channels the view model has marked. ExoPlayerScreen owns one ExoPlayer while
 * it is shown and reloads it whenever vm.currentUrl changes. It sorts playback errors into four
 * outcomes: a retry with software decoders, a switch to VlcPlayerScreen, a dead-channel mark, or a
 * plain message. Remote keys and touch gestures change channel, open the list or cycle the scale
 * mode. An overlay shows the channel number, name, EPG and the last error.
 */
package cr.reycom.tvapp

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

/** Reproductor: ExoPlayer, o VlcPlayerScreen para los canales marcados para VLC. */
@Composable
fun PlayerScreen(vm: AppViewModel) {
    val id = vm.currentStreamId
    // Los sets del VM no son estado de Compose: cuál de los dos se muestra lo lleva esta pantalla.
    var enVlc by remember(id) { mutableStateOf(vm.needsVlc(id)) }
    if (enVlc) {
        // The retry callback clears the mark before switching back, so ExoPlayer gets a fresh
        // attempt.
        VlcPlayerScreen(vm) { vm.unmarkVlc(id); enVlc = false }
    } else {
        // ExoPlayerScreen has already called vm.markVlc before invoking this callback.
        ExoPlayerScreen(vm) { enVlc = true }
    }
}

@OptIn(UnstableApi::class)
@Composable
private fun ExoPlayerScreen(vm: AppViewModel, onVlc: () -> Unit) {
    val ctx = LocalContext.current
    // The listener is registered once per player, so it calls onVlc through this state to always
    // reach the latest callback.
    val aVlc by rememberUpdatedState(onVlc)
    // Built once per visit to this screen. The renderers factory receives a lambda rather than a
    // value, so the software-only choice is read from vm.needsSw for whichever channel is current
    // each time the lambda is called.
    val player = remember { ExoPlayer.Builder(ctx, DiagRenderersFactory(ctx) { vm.needsSw(vm.currentStreamId) }).build() }
    // Error text shown in the overlay; it is cleared whenever a new URL starts loading.
    var falla by remember { mutableStateOf<String?>(null) }
    // Scale-mode name flashed in the centre; it is emptied again 1500 ms after being set.
    var aviso by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }

    // Back returns to the list. Leaving this screen disposes the effect below, which releases the
    // player.
    BackHandler { vm.toChannels() }

    DisposableEffect(player) {
        val escucha = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                vm.markZapConsumed()
                // Logs the milliseconds from vm.zapStartMs to the first rendered frame, tagged
                // with the zap sequence number.
                RemoteLog.log("zap#${vm.zapSeq} primer cuadro en ${SystemClock.elapsedRealtime() - vm.zapStartMs} ms")
            }

            override fun onPlayerError(e: PlaybackException) {
                val sid = vm.currentStreamId
                RemoteLog.log("ERROR streamId=$sid ${e.errorCodeName}: ${e.message} url=${vm.currentUrl}")
                when {
                    // Falla del decodificador por hardware: se reintenta con decodificadores por software.
                    e.errorCode in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..PlaybackException.ERROR_CODE_DECODING_FAILED &&
                        BuildConfig.SW_FALLBACK && !vm.needsSw(sid) -> {
                        // For example, ERROR_CODE_DECODER_INIT_FAILED (4001) on an unmarked
                        // channel with SW_FALLBACK on marks the channel for software and
                        // re-prepares the same item. The renderers factory then sees needsSw as
                        // true. A second decoder error on that channel skips this branch.
                        vm.markSw(sid)
                        RemoteLog.log("SW-FALLBACK streamId=$sid")
                        player.prepare()
                    }
                    // Sigue fallando en software, o ningún decodificador toma el formato.
                    e.errorCode / 1000 == 4 -> {
                        vm.markVlc(sid)
                        RemoteLog.log("MARCADO-VLC streamId=$sid")
                        aVlc()
                    }
                    // No se pudo abrir la fuente (red, HTTP).
                    e.errorCode / 1000 == 2 -> {
                        vm.markDead(sid)
                        RemoteLog.log("CANAL-CAIDO streamId=$sid")
                        falla = "No se pudo abrir el canal (${e.errorCodeName})"
                    }
                    else -> falla = "Error de reproducción (${e.errorCodeName})"
                }
            }
        }
        player.addListener(escucha)
        // Releases the player whenever this screen leaves composition, including on the switch to
        // VlcPlayerScreen.
        onDispose { player.release() }
    }

    LaunchedEffect(vm.currentUrl) {
        // A null URL leaves the player as it is.
        val url = vm.currentUrl ?: return@LaunchedEffect
        falla = null
        player.stop() // si no, un error aún pendiente del canal anterior deja sin preparar al nuevo
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.play()
        // Focus goes to the Box so its onKeyEvent receives remote keys. A failed request is
        // ignored so it never stops playback from starting.
        runCatching { focus.requestFocus() }
    }
    // Fetches the EPG for the channel being played; the overlay reads it from vm.epg.
    LaunchedEffect(vm.currentStreamId) { vm.pedirEpg(vm.currentStreamId) }
    // Keyed by the text, so each new non-empty value restarts the 1500 ms timer; setting it back
    // to empty does nothing more.
    LaunchedEffect(aviso) { if (aviso.isNotEmpty()) { delay(1500); aviso = "" } }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .onKeyEvent { e ->
                // Atrás y los dígitos no se consumen: BackHandler y MainActivity.onKeyDown los toman.
                if (e.type != KeyEventType.KeyDown) false else when (e.key) {
                    // Returning true consumes the key. Any other key, and every key-up, returns
                    // false and goes on to other handlers.
                    Key.DirectionLeft, Key.MediaPrevious -> { vm.prev(); true }
                    Key.DirectionRight, Key.MediaNext -> { vm.next(); true }
                    // The mode is cycled first, so the name flashed is the new mode's name.
                    Key.DirectionCenter, Key.Enter -> { vm.cycleScaleMode(); aviso = vm.scaleModeName(); true }
                    else -> false
                }
            }
            .focusable(),
    ) {
        // PlayerView is created once with its built-in controls off and bound to the same player.
        // The update block maps scaleMode 1 to ZOOM, 2 to FILL, and anything else, including 0, to
        // FIT.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; this.player = player } },
            modifier = Modifier.fillMaxSize(),
            update = {
                it.resizeMode = when (vm.scaleMode) {
                    1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            },
        )
        // Toque = lista; deslizar = canal siguiente / anterior.
        GestureLayer({ vm.toChannels() }, { vm.next() }, { vm.prev() }, { }, { })
        Column(Modifier.padding(24.dp).background(Color(0x991B2430)).padding(12.dp)) {
            // currentIndex is zero-based, so the first channel shows as 1.
            Text("${vm.currentIndex + 1}. ${vm.currentName}", style = MaterialTheme.typography.titleLarge)
            vm.epg[vm.currentStreamId]?.let { EpgLineas(it) }
            falla?.let { Text(it, color = Color(0xFFFF8A80)) }
        }
        if (aviso.isNotEmpty()) {
            Text(aviso, Modifier.align(Alignment.Center).background(Color(0xCC1B2430)).padding(16.dp), style = MaterialTheme.typography.headlineMedium)
        }
    }
}
