/*
 * picks current and next titles from EPG listings, sorted by start, and the time to check again.
 */
package cr.reycom.tvapp

object EpgPlan {
    // cuánto espera antes del próximo chequeo, en segundos
    const val NO_EPG_TTL_SEC = 21600L
    const val REFRESH_FLOOR_SEC = 60L

    fun desde(listings: List<EpgListing>, nowSec: Long): EpgAhora {
        val ls = listings.sortedBy { it.startSec }
        if (ls.isEmpty())
            return EpgAhora("", 0L, "", nowSec + NO_EPG_TTL_SEC)
        val act = ls.first()
        val siguienteTit = ls.getOrNull(1)?.tituloLimpio() ?: ""
        // e.g. end 100, now 90 gives 150, so the next check is never sooner than 60 s.
        val refrescarEn = maxOf(act.endSec, nowSec + REFRESH_FLOOR_SEC)
        return EpgAhora(act.tituloLimpio(), act.endSec, siguienteTit, refrescarEn)
    }
}
