/*
 * Renders the channel list: it filters vm.streams by the search text and the favorites toggle,
 * shows a top bar bound to AppViewModel fields and actions, and draws one clickable row per
 * channel that passes. Each row asks the view model for its EPG when it enters composition and
 * reads the result back from vm.epg, which EpgLineas formats. Row numbers come from the position
 * in the unfiltered list. They match the player header, which shows currentIndex + 1, and the
 * digit entry, where typing 2 opens the second channel.
 */
package cr.reycom.tvapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Lista de canales: número (posición en vm.streams + 1), nombre, ahora/luego, favorito y marca de caído. */
@Composable
fun ChannelsScreen(vm: AppViewModel) {
    val q = vm.query.trim()
    // withIndex runs before filter, so each row keeps its original index: searching "DEPOR" leaves
    // only Deportes, still numbered 2. A blank query matches every name, because contains("") is
    // true.
    val lista = vm.streams.withIndex().filter { (_, s) ->
        (!vm.showFavoritesOnly || vm.isFavorite(s.streamId)) && s.name.contains(q, ignoreCase = true)
    }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                vm.query, { vm.query = it }, Modifier.weight(1f),
                label = { Text("Buscar canal") }, singleLine = true,
            )
            TextButton({ vm.showFavoritesOnly = !vm.showFavoritesOnly }) {
                Text(if (vm.showFavoritesOnly) "★ Favoritos" else "☆ Todos")
            }
            TextButton(vm::updateNow) { Text("Actualizar") }
            TextButton(vm::logout) { Text("Salir") }
        }
        if (vm.updateStatus.isNotEmpty()) Text(vm.updateStatus)
        LazyColumn {
            items(lista) { (i, s) ->
                // EPG de las filas que se muestran.
                LaunchedEffect(s.streamId) { vm.pedirEpg(s.streamId) }
                Row(
                    Modifier.fillMaxWidth().clickable { vm.open(s) }.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("${i + 1}", Modifier.width(56.dp), style = MaterialTheme.typography.titleMedium)
                    Column(Modifier.weight(1f)) {
                        Text(s.name, style = MaterialTheme.typography.titleMedium)
                        if (vm.isDead(s.streamId)) Text("✖ Sin señal", color = Color(0xFFFF8A80))
                        // No EPG lines are drawn until vm.epg holds an entry for this id.
                        vm.epg[s.streamId]?.let { EpgLineas(it) }
                    }
                    TextButton({ vm.toggleFavorite(s.streamId) }) {
                        Text(if (vm.isFavorite(s.streamId)) "★" else "☆", color = Color(0xFFFFD54F))
                    }
                }
            }
        }
    }
}

/** Programa de ahora (con su hora de fin) y el siguiente. */
@Composable
fun EpgLineas(e: EpgAhora) {
    // If EpgText.hora returns an empty string, the "(hasta …)" suffix is dropped. An empty current
    // or next title omits that line altogether.
    val hasta = EpgText.hora(e.terminaSec)
    if (e.ahora.isNotEmpty()) Text("Ahora: ${e.ahora}" + if (hasta.isEmpty()) "" else " (hasta $hasta)", color = Color(0xFFB8C7D6))
    if (e.luego.isNotEmpty()) Text("Luego: ${e.luego}", color = Color(0xFF8FA3B8))
}
