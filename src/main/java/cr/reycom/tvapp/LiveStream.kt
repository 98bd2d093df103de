package cr.reycom.tvapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * one live channel read from JSON; only stream_id is required, the other fields have defaults.
 */
@Serializable
data class LiveStream(
    @SerialName("stream_id") val streamId: Int,
    val name: String = "",
    @SerialName("stream_icon") val streamIcon: String? = null,
)
