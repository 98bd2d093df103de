package cr.reycom.tvapp

import kotlinx.serialization.Serializable

/** `user_info` de la respuesta de login: auth 1 = aceptado. */
@Serializable
data class UserInfo(
    val auth: Int? = null,
    val status: String? = null,
)
