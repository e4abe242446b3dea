/*
 * Request body for passkey login options, naming an identity and a numeric device id.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasskeyLoginOptionsRequest(
    val identity: String,
    @SerialName("device_id") val deviceId: Long,
)
