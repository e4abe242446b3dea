package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Password sign-in of an enrolled device; deviceId is the id the enrolment handed out.
 */
@Serializable
data class LoginRequest(
    val identity: String,
    val password: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("device_id") val deviceId: Long,
)
