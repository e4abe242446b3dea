/*
 * Models one vehicle note decoded from JSON; the key created_at maps to createdAt.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing timestamp or user keys decode to null.
 */
@Serializable
data class VehicleNoteSummary(
    val id: Long,
    val body: String,
    @SerialName("created_at") val createdAt: String? = null,
    val user: UserData? = null,
)
