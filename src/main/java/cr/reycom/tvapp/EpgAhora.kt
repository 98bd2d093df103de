package cr.reycom.tvapp

/**
 * Current and next programme, with times in seconds.
 */
data class EpgAhora(
    val ahora: String,
    val terminaSec: Long,    // fin de lo de ahora
    val luego: String,       // título de lo siguiente
    val revisarSec: Long     // cuándo conviene re-consultar
)
