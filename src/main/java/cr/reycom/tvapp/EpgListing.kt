/*
 * Holds one guide entry whose title and description are decoded from Base64 and whose start and
 * stop times arrive as numeric strings. The accessors turn these values into seconds and readable
 * text.
 */
package cr.reycom.tvapp

import android.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EpgListing(
    val title: String = "",
    val description: String = "",
    @SerialName("start_timestamp") val startTs: String? = null,
    @SerialName("stop_timestamp") val stopTs: String? = null
) {
    /**
     * A missing or non-numeric timestamp becomes 0 instead of throwing.
     */
    val startSec: Long get() = startTs?.toLongOrNull() ?: 0L
    val endSec: Long get() = stopTs?.toLongOrNull() ?: 0L

    fun tituloLimpio(): String {
        // If decoding throws, the raw title is used unchanged, and then accents are repaired and
        // surrounding whitespace is trimmed.
        val decoded = runCatching {
            String(Base64.decode(title, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrElse { title }

        return EpgText.arreglarAcentos(decoded).trim()
    }

    fun descripcionLimpia(): String {
        // Follows the same decode, fallback and cleanup steps as the title.
        val decoded = runCatching {
            String(Base64.decode(description, Base64.DEFAULT), Charsets.UTF_8)
        }.getOrElse { description }

        return EpgText.arreglarAcentos(decoded).trim()
    }
}
