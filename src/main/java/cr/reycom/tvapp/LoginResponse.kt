package cr.reycom.tvapp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * login JSON reply; when user_info is absent it stays null.
 */
@Serializable
data class LoginResponse(
    @SerialName("user_info") val userInfo: UserInfo? = null,
)
