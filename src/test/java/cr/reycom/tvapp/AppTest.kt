/*
 * Robolectric tests that drive MainActivity end to end against FakeServer. They cover login, the
 * check-in body, remote-log masking, rejected and offline logins, search and favorites, EPG rows,
 * digit entry and deep links. The server rule is chained outside the Compose rule, so the server
 * is up before the activity starts and stays up until it finishes. The Ui extensions at the bottom
 * are shared helpers: esperar polls while advancing both real time and the Robolectric main
 * looper, and login fills the form and waits for the list.
 */
package cr.reycom.tvapp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Arranque, login, lista de canales, EPG, selección numérica y deep link, desde MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = FakeServer()
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server).around(ui)

    @Test
    fun loginMuestraLosCanalesNumeradosYHaceCheckIn() {
        ui.login()
        ui.onNodeWithText("Noticias 24").assertExists()
        // Cine Clásico is third in the list, so its row number is 3.
        ui.onNodeWithText("3").assertExists()
        assertEquals(Screen.Channels, ui.vm().screen)
        // The check-in is sent in the background, so the test polls for the request before reading
        // its body.
        ui.esperar { "/checkin" in server.rutas() }
        val o = JSONObject(server.cuerpo("/checkin"))
        assertEquals("ana", o.getString("num_contrato"))
        // Sixteen lowercase hex digits, the length DeviceFingerprint.deviceId produces.
        assertTrue(o.getString("device_id").matches(Regex("[0-9a-f]{16}")))
        assertEquals("0.7.14-compat", o.getString("version"))
        // Robolectric's default configuration is not television UI mode.
        assertFalse(o.getBoolean("is_tv"))
        assertTrue(o.has("android_id") && o.has("model"))
    }

    @Test
    fun logRemotoLlegaSinLaClave() {
        RemoteLog.log("zap http://h/live/ana/s3creta/101.ts")
        // The password segment of a /live/ URL must arrive masked as ***. The next assertion
        // checks that the plain value appears nowhere in the posted log.
        ui.esperar { "/live/ana/***/101.ts" in server.cuerpo("/log") }
        assertFalse("s3creta" in server.cuerpo("/log"))
    }

    @Test
    fun loginRechazadoYSinRedQuedanEnLogin() {
        // Any auth other than 1 is rejected, and the message quotes both auth and status.
        server.auth = 0
        ui.login(esperar = null)
        ui.esperarTexto("Login rechazado (auth=0, status=Active)")
        // With the server shut down, the next attempt fails while connecting, and the error text
        // carries OkHttp's connect failure.
        server.apagar()
        ui.onNodeWithText("Entrar").performClick()
        ui.esperarTexto("Failed to connect", sub = true)
        assertEquals(Screen.Login, ui.vm().screen)
    }

    @Test
    fun busquedaYFavoritos() {
        ui.login()
        ui.onNodeWithText("Buscar canal").performTextInput("DEPOR")
        ui.waitForIdle()
        ui.onNodeWithText("Noticias 24").assertDoesNotExist()
        ui.onNodeWithText("Deportes").assertExists()
        // Deportes is the only row left, so the only ☆ on screen is its favorite button.
        ui.onNodeWithText("☆").performClick()
        // The search is cleared through the view model, so every channel is eligible again before
        // the switch to favorites only.
        ui.vm().query = ""
        ui.onNodeWithText("☆ Todos").performClick()
        ui.onNodeWithText("Deportes").assertExists()
        ui.onNodeWithText("Noticias 24").assertDoesNotExist()
        // Un VM nuevo entra solo con las credenciales guardadas y conserva el favorito.
        val otro = AppViewModel(ApplicationProvider.getApplicationContext())
        ui.esperar { otro.screen == Screen.Channels }
        assertTrue(otro.isFavorite(102))
    }

    @Test
    fun filaMuestraAhoraYLuegoDecodificados() {
        ui.login()
        ui.esperarTexto("Ahora: Informe é (hasta ", sub = true)
        ui.onAllNodesWithText("Luego: Película")[0].assertExists()
    }

    @Test
    fun digitoAbreElCanalTrasDosSegundos() {
        ui.login()
        ui.runOnUiThread { ui.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2)) }
        // One "2" is the Deportes row number and the other is the digit overlay.
        ui.onAllNodesWithText("2").assertCountEquals(2)
        assertEquals(Screen.Channels, ui.vm().screen)
        // Advancing the main looper two virtual seconds lets the pending digit entry open channel
        // 2.
        ui.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) }
        ui.esperarTexto("2. Deportes")
        assertEquals(Screen.Player, ui.vm().screen)
    }
}

/** El deep link llega antes del login: el canal se abre en cuanto llega la lista. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private val server = FakeServer()
    /**
     * A custom rule launches MainActivity with a VIEW intent that carries only name=cine, and
     * hands the test the activity captured through onActivity.
     */
    private val ui = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(
            Intent(Intent.ACTION_VIEW, Uri.parse("reycomtv://canal?name=cine"))
                .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        )
    ) { r -> var a: MainActivity? = null; r.scenario.onActivity { a = it }; a!! }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server).around(ui)

    @Test
    fun deepLinkPorNombreAbreTrasElLogin() {
        // The link arrives before login. Once the list loads, the name match opens Cine Clásico,
        // channel 3, in the player.
        ui.login(esperar = "3. Cine Clásico")
        assertEquals(Screen.Player, ui.vm().screen)
    }
}

typealias Ui = AndroidComposeTestRule<*, MainActivity>

/**
 * Uses the activity's own ViewModelStore, so this returns the same AppViewModel the screens use.
 */
fun Ui.vm() = ViewModelProvider(activity)[AppViewModel::class.java]

/** Espera en tiempo real y hace avanzar el reloj de Robolectric (red y ExoPlayer corren en sus propios hilos). */
fun Ui.esperar(cond: () -> Boolean) {
    // Up to 200 rounds. Each advances the main looper 20 ms, waits for Compose to go idle, checks
    // cond and sleeps 30 ms. Before failing, that is 4 s of looper time and at least 6 s of real
    // sleep.
    repeat(200) {
        runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        waitForIdle()
        if (cond()) return
        Thread.sleep(30)
    }
    throw AssertionError("no se cumplió a tiempo")
}

/**
 * With sub = true, any node whose text contains t counts as a match.
 */
fun Ui.esperarTexto(t: String, sub: Boolean = false) =
    esperar { onAllNodes(hasText(t, substring = sub)).fetchSemanticsNodes().isNotEmpty() }

/**
 * By default this waits until Deportes is shown; with esperar = null it returns right after the
 * click.
 */
fun Ui.login(user: String = "ana", pass: String = "s3creta", esperar: String? = "Deportes") {
    onNodeWithText("Usuario").performTextInput(user)
    onNodeWithText("Contraseña").performTextInput(pass)
    onNodeWithText("Entrar").performClick()
    esperar?.let { esperarTexto(it) }
}
