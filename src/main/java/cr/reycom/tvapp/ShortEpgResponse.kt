package cr.reycom.tvapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Respuesta de EPG corta; `epg_listings` se mapea a [listings]. */
@Serializable
data class ShortEpgResponse(@SerialName("epg_listings") val listings: List<EpgListing> = emptyList())
