/*
 * Serializable payload holding one token, written under the serialized name refresh_token.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    @SerialName("refresh_token") val refreshToken: String,
)
