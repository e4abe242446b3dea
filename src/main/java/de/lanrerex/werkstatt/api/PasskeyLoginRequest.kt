/*
 * Serializable request body that carries a passkey sign-in assertion with identity, device id and
 * flow token.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only deviceId and flowToken get snake_case JSON keys; the other properties use their own names
 * as keys.
 */
@Serializable
data class PasskeyLoginRequest(
    val identity: String,
    @SerialName("device_id") val deviceId: Long,
    @SerialName("flow_token") val flowToken: String,
    val id: String,
    val clientDataJSON: String,
    val authenticatorData: String,
    val signature: String,
)
