/*
 * Checks two rules under Robolectric: picking a live channel by id or name, and building the EPG
 * plan of current show, next show and next check time.
 */
package cr.reycom.tvapp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reglas de las que dependen el deep link y la EPG. */
@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    @Test
    fun resolverCanalPrefiereIdLuegoNombreExactoLuegoContiene() {
        val s = listOf(LiveStream(7, "Canal 10"), LiveStream(8, " canal 1 "), LiveStream(9, "Cine"))
        // Id 9 wins at index 2, even though index 0 matches the name exactly.
        assertEquals(2, resolveChannelIndex(s, 9, "Canal 10"))
        // A trimmed, case-insensitive exact match beats index 0, which only contains the text.
        assertEquals(1, resolveChannelIndex(s, 99, "CANAL 1"))
        assertEquals(0, resolveChannelIndex(s, null, "al 1"))
        assertEquals(-1, resolveChannelIndex(s, 99, "radio"))
    }

    @Test
    fun epgOrdenaPorInicioYRespetaLosPlazos() {
        val luego = EpgListing("U2lndWU=", startTs = "200", stopTs = "300")
        val ahora = EpgListing("Cine: Acción!", startTs = "100", stopTs = "200")
        assertEquals(EpgAhora("Cine: Acción!", 200, "Sigue", 200), EpgPlan.desde(listOf(luego, ahora), 100))
        // Terminado lo de ahora, el próximo chequeo no baja de 60 s; sin listados, 6 h.
        assertEquals(310L, EpgPlan.desde(listOf(ahora), 250).revisarSec)
        // With no listings, 50 + 21600 = 21650.
        assertEquals(EpgAhora("", 0, "", 21650), EpgPlan.desde(emptyList(), 50))
    }
}
