/*
 * Describes one sync operation a device sends: which operation, on which resource, with a JSON
 * payload, serialized with snake_case keys.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The clientVersion key may be absent when decoding, giving null; by default kotlinx.serialization
 * also omits it when encoding a null.
 */
@Serializable
data class SyncRequest(
    @SerialName("device_id") val deviceId: Long,
    @SerialName("operation_id") val operationId: String,
    val operation: String,
    @SerialName("resource_type") val resourceType: String,
    @SerialName("resource_id") val resourceId: String,
    val payload: JsonObject,
    @SerialName("client_version") val clientVersion: Long? = null,
)
