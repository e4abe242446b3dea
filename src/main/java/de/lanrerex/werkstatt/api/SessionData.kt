package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A signed-in session. A missing device_id decodes as null and leaves the stored device id alone.
 */
@Serializable
data class SessionData(
    val token: String,
    @SerialName("refresh_token") val refreshToken: String,
    val user: UserData,
    @SerialName("device_id") val deviceId: Long? = null,
)
