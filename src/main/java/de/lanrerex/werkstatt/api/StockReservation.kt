/*
 * Holds one stock reservation decoded through kotlinx.serialization; snake_case JSON keys map to
 * properties, quantity stays a string, and a missing storage_location becomes null.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StockReservation(
    val id: Long,
    @SerialName("inventory_item_id")
    val inventoryItemId: Long,
    @SerialName("storage_location_id")
    val storageLocationId: Long,
    val quantity: String,
    val status: String,
    @SerialName("storage_location")
    val storageLocation: InventoryLocationSummary? = null,
)
