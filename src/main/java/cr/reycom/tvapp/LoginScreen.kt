/*
 * A login form. Both text fields write straight into vm.user and vm.pass, and the button calls
 * vm.connect with whatever they hold. While vm.loading is true the button is disabled and
 * relabelled, so a second connect cannot start. Any non-null vm.error, such as a rejected login or
 * a connection failure, is shown in red below the button.
 */
package cr.reycom.tvapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Usuario y clave; el servidor es fijo (AppViewModel.host). */
@Composable
fun LoginScreen(vm: AppViewModel) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("ReycomTV", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(vm.user, { vm.user = it }, label = { Text("Usuario") }, singleLine = true)
        // PasswordVisualTransformation only masks what is drawn; vm.pass still holds the typed
        // characters.
        OutlinedTextField(
            vm.pass, { vm.pass = it }, label = { Text("Contraseña") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        Button(onClick = vm::connect, enabled = !vm.loading) { Text(if (vm.loading) "Conectando…" else "Entrar") }
        vm.error?.let { Text(it, color = Color(0xFFFF8A80)) }
    }
}
