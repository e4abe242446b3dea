/*
 * Models one inventory count line decoded from snake_case JSON: an item at a storage location,
 * with its expected, counted and difference quantities.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quantities stay unparsed strings, and optional fields default to null, so payloads that omit
 * them still decode.
 */
@Serializable
data class InventoryCountLine(
    val id: Long,
    @SerialName("inventory_item_id") val inventoryItemId: Long,
    @SerialName("storage_location_id") val storageLocationId: Long,
    @SerialName("expected_quantity") val expectedQuantity: String? = null,
    @SerialName("counted_quantity") val countedQuantity: String? = null,
    val difference: String? = null,
    val note: String? = null,
    @SerialName("inventory_item") val inventoryItem: InventoryItemSummary? = null,
    @SerialName("storage_location") val storageLocation: InventoryLocationSummary? = null,
)
