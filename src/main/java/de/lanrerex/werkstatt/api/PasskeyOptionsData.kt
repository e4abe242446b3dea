/*
 * Holds passkey options as a raw JSON object together with a flow token.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * publicKey stays an untyped JsonObject, so its inner keys need no fixed schema.
 */
@Serializable
data class PasskeyOptionsData(
    @SerialName("public_key") val publicKey: JsonObject,
    @SerialName("flow_token") val flowToken: String,
)
