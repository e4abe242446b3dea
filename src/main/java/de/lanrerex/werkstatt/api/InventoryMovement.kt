/*
 * Models one inventory movement decoded by kotlinx.serialization from snake_case JSON; absent
 * location or timestamp keys default to null.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quantity stays a String, so callers must parse it themselves.
 */
@Serializable
data class InventoryMovement(
    val id: Long,
    val type: String,
    @SerialName("inventory_item_id") val inventoryItemId: Long,
    @SerialName("source_location_id") val sourceLocationId: Long? = null,
    @SerialName("destination_location_id") val destinationLocationId: Long? = null,
    val quantity: String,
    @SerialName("occurred_at") val occurredAt: String? = null,
)
