package cr.reycom.tvapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Pantalla del reproductor VLC: en este build sin VLC informa que el canal no es compatible.
 *
 *  [onUseExo] se invoca al reintentar el canal. ◄ ► navegan canal ±1 sin salir del reproductor. */
@Composable
fun VlcPlayerScreen(vm: AppViewModel, onUseExo: () -> Unit) {
    val ctx = LocalContext.current
    // Device type does not change while the screen is shown, so it is checked once and reused to
    // pick the remote or touch instructions.
    val onTv = remember { isTelevision(ctx) }
    val focus = remember { FocusRequester() }

    // Reintentar: registra el canal marcado y delega en onUseExo.
    val reintentarAhora = rememberUpdatedState(onUseExo)
    // The current onUseExo is read through the updated state at call time, so a key press or tap
    // after recomposition calls the latest callback, not the one from the first composition.
    val reintentar: () -> Unit = {
        RemoteLog.log("REINTENTAR canal marcado streamId=${vm.currentStreamId} '${vm.currentName}'")
        reintentarAhora.value()
    }

    // Atrás: volver a la lista de canales.
    BackHandler { vm.toChannels() }

    // Build compatible: VLC no existe. Registrar canal incompatible en la telemetría.
    LaunchedEffect(vm.currentStreamId) {
        // Keyed on the stream id, so this logs once per channel shown and again after prev/next
        // changes it. Recompositions for the same channel do not log again.
        RemoteLog.log("CANAL-NO-COMPATIBLE (build compatible, sin VLC) streamId=${vm.currentStreamId} '${vm.currentName}'")
    }

    // Foco en la capa para que las flechas/OK lleguen.
    LaunchedEffect(vm.currentStreamId) { runCatching { focus.requestFocus() } }

    // focusRequester sits before focusable in the chain so the requester targets this focusable
    // layer. The effect wraps requestFocus in runCatching because it throws if the requester is
    // not yet attached.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focus)
            .onKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown) {
                    // Only KeyDown acts, so one press moves or retries once; key-up returns false.
                    // Returning true consumes the key, while false lets it propagate, which is how
                    // Back reaches the BackHandler.
                    when (e.key) {
                        // ◄/► = canal ±1 sin salir del reproductor.
                        Key.DirectionLeft, Key.MediaPrevious -> { vm.prev(); true }
                        Key.DirectionRight, Key.MediaNext   -> { vm.next(); true }
                        // OK = reintentar el canal marcado.
                        Key.DirectionCenter, Key.Enter      -> { reintentar(); true }
                        // ▲/▼ y demás teclas no se consumen.
                        // Atrás NO se consume acá: BackHandler lo maneja (→ vm.toChannels).
                        else                                -> false
                    }
                } else false
            }
            // Capa enfocable para recibir las teclas.
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        // Capa gestual: tap vuelve a la lista, deslizar pasa al canal siguiente / anterior.
        GestureLayer({ vm.toChannels() }, { vm.next() }, { vm.prev() }, { }, { })

        // Aviso de canal no compatible, botón de reintento e instrucciones.
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Nº de lista + nombre del canal, para reconocerlo.
            Text(
                "${vm.currentIndex + 1}. ${vm.currentName}",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Este canal no se puede ver en este equipo.",
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                "Reintentar este canal",
                modifier = Modifier
                    .background(Color(0xFF1B2430), RoundedCornerShape(18.dp))
                    .clickable(onClick = reintentar)
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                color = Color(0xFF9FC6FF),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(20.dp))
            // Remote and touch get different hints because only the TV path has arrow, OK and Back
            // keys, while touch relies on the gesture layer.
            Text(
                if (onTv)
                    "OK reintentar  ·  ◄ ► pasar al canal anterior / siguiente  ·  nº ir a un canal  ·  Atrás volver a la lista"
                else
                    "Tocá \"Reintentar\"  ·  deslizá ◄ ► para pasar de canal  ·  tocá la pantalla para volver a la lista",
                color = Color(0xFFB8C7D6),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "Si varios canales no se ven en este equipo, probá la versión VLC Lite desde descargas.example.",
                color = Color(0xFF8FA3B8),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
