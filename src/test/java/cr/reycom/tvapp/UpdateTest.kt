/*
 * Drives MainActivity against a fake update server whose manifest starts at 64. It checks that the
 * startup banner downloads the APK and opens the package installer. It also checks that dismissing
 * the banner, then rechecking by hand against an older manifest, reports being up to date.
 */
package cr.reycom.tvapp

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Actualización: el manifiesto del sitio anuncia la versión 64 al arrancar. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = FakeServer().apply { manifiesto = 64 }
    private val ui = createAndroidComposeRule<MainActivity>()
    /**
     * The server rule wraps the compose rule, so the server is running before the activity starts
     * and runs its startup check.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server).around(ui)

    @Test
    fun bannerInstalarBajaElApkYAbreElInstalador() {
        ui.esperarTexto("Nueva versión 0.8.0 disponible")
        ui.onNodeWithText("Instalar").performClick()
        ui.esperar { ui.vm().updateStatus.startsWith("Instalando v0.8.0") }
        val i = shadowOf(ui.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        // The installer gets a FileProvider content URI with a read grant, not a file path.
        assertEquals("content://cr.reycom.tvapp.fileprovider/update/update.apk", i.data.toString())
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("ok", File(ui.activity.getExternalFilesDir(null), "update/update.apk").readText())
    }

    @Test
    fun ahoraNoYMismaVersionDiceAlDia() {
        ui.esperarTexto("Ahora no")
        ui.onNodeWithText("Ahora no").performClick()
        ui.onNodeWithText("Instalar").assertDoesNotExist()
        // The manifest is lowered only after dismissal, so only the manual check after login sees
        // 63.
        server.manifiesto = 63
        ui.login()
        ui.onNodeWithText("Actualizar").performClick()
        ui.esperarTexto("Ya estás en la última versión ✓")
    }
}
