/*
 * Launches MainActivity under Robolectric and prints every on-screen text at three points. The
 * first is at start, the second after logging in with the reycomtv.user and reycomtv.pass system
 * properties, and the third after opening the first channel. It stops early when no user is given
 * or the channel list comes back empty.
 */
package cr.reycom.tvapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** No es una prueba: arranca MainActivity contra el stand-in de stubs/ (ver README) e imprime los textos en pantalla. */
@RunWith(RobolectricTestRunner::class)
class Lanzador {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()

    private fun pantalla(titulo: String) {
        // Forty rounds of one esperar step plus a 40 ms sleep give the app about 800 ms of looper
        // time to settle before anything is read.
        repeat(40) { ui.esperar { true }; Thread.sleep(40) }
        // The unmerged tree lists each Text on its own instead of merged into its parent.
        val textos = ui.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("== $titulo ==\n" + textos.joinToString("\n"))
    }

    @Test
    fun lanzar() {
        pantalla("Inicio")
        val user = System.getProperty("reycomtv.user") ?: return
        ui.login(user, System.getProperty("reycomtv.pass").orEmpty(), esperar = null)
        pantalla("Tras el login")
        if (ui.vm().streams.isEmpty()) return
        ui.runOnUiThread { ui.vm().openAt(0) }
        pantalla("Canal 1")
    }
}
