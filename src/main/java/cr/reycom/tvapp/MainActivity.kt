/*
 * Hosts the whole app in one activity. It starts remote logging, obtains the shared AppViewModel,
 * and lets App pick the login, channel-list or player screen from vm.screen. Deep links and
 * remote-control digits that no view handled are forwarded to the view model, which decides when
 * to open the channel. App also draws the digits being typed and the update banner on top of
 * whichever screen is active.
 */
package cr.reycom.tvapp

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    private lateinit var vm: AppViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the view model exists and before any screen is shown.
        RemoteLog.init(this)
        // The factory passes the Application to AppViewModel. The provider returns the same
        // instance after a configuration change, and tests get that instance back through
        // ViewModelProvider(activity).
        vm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[AppViewModel::class.java]
        // This only runs on a fresh start. After recreation the activity still carries the same
        // intent, which would otherwise open the channel a second time.
        if (savedInstanceState == null) abrirDeepLink(intent)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize(), color = Color.Black, contentColor = Color.White) { App(vm) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Links that arrive while this activity is already running come here instead of through
        // onCreate.
        abrirDeepLink(intent)
    }

    /** Deep link reycomtv://canal?id=<streamId>&name=<nombre>: abre ese canal (ahora o tras el login). */
    private fun abrirDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // A non-numeric id becomes null. A link with only name=cine gives id null and name "cine",
        // which still calls requestOpen. A link with neither parameter is ignored.
        val id = uri.getQueryParameter("id")?.toIntOrNull()
        val name = uri.getQueryParameter("name")
        if (id != null || !name.isNullOrBlank()) vm.requestOpen(id, name)
    }

    /** Dígitos del control remoto que ninguna vista tomó: selección numérica de canal. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives the digit:
        // KEYCODE_2 becomes 2. On the login screen, digits fall through to the default handling.
        // Returning true marks the key as consumed.
        if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 && vm.screen != Screen.Login) {
            vm.pushDigit(keyCode - KeyEvent.KEYCODE_0)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}

@Composable
fun App(vm: AppViewModel) {
    Box(Modifier.fillMaxSize()) {
        // Later children of this Box draw above earlier ones, so the overlays below cover the
        // active screen.
        when (vm.screen) {
            Screen.Login -> LoginScreen(vm)
            Screen.Channels -> ChannelsScreen(vm)
            Screen.Player -> PlayerScreen(vm)
        }
        // Número que se está tecleando con el control remoto.
        if (vm.numberEntry.isNotEmpty()) {
            Text(
                vm.numberEntry,
                Modifier.align(Alignment.TopEnd).padding(24.dp).background(Color(0xCC1B2430)).padding(12.dp),
                style = MaterialTheme.typography.displayMedium,
            )
        }
        // Banner global de actualización disponible.
        vm.updateAvailable?.let { info ->
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xFF1B2430)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Nueva versión ${info.versionName} disponible", Modifier.weight(1f))
                // The banner stays for as long as vm.updateAvailable is non-null.
                Button(onClick = vm::installAvailableUpdate) { Text("Instalar") }
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = vm::dismissAvailableUpdate) { Text("Ahora no") }
            }
        }
    }
}
