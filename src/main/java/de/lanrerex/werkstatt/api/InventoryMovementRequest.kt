/*
 * Holds one inventory movement as a kotlinx serialization payload, using SerialName to map
 * camelCase properties to snake_case JSON keys.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the item id and quantity are required. The location ids, unit cost, reason and reference
 * default to null, so decoding still succeeds when their keys are absent.
 */
@Serializable
data class InventoryMovementRequest(
    @SerialName("inventory_item_id") val inventoryItemId: Long,
    @SerialName("storage_location_id") val storageLocationId: Long? = null,
    @SerialName("source_location_id") val sourceLocationId: Long? = null,
    @SerialName("destination_location_id") val destinationLocationId: Long? = null,
    val quantity: Double,
    @SerialName("unit_cost") val unitCost: Double? = null,
    val reason: String? = null,
    val reference: String? = null,
)
