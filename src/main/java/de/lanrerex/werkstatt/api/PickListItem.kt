/*
 * Holds one pick-list line decoded from snake_case JSON, tying an order item to optional
 * inventory, storage and reservation data.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys without defaults must be present when decoding; the nullable ids and inventory summary fall
 * back to null and reservations to an empty list if absent. Quantities stay strings, so any
 * arithmetic must parse them first.
 */
@Serializable
data class PickListItem(
    val id: Long,
    @SerialName("order_item_id") val orderItemId: Long,
    @SerialName("inventory_item_id") val inventoryItemId: Long? = null,
    @SerialName("storage_location_id") val storageLocationId: Long? = null,
    @SerialName("fulfillment_type") val fulfillmentType: String,
    @SerialName("requested_quantity") val requestedQuantity: String,
    @SerialName("reserved_quantity") val reservedQuantity: String,
    @SerialName("picked_quantity") val pickedQuantity: String,
    @SerialName("missing_quantity") val missingQuantity: String,
    val status: String,
    @SerialName("inventory_item") val inventoryItem: InventoryItemSummary? = null,
    val reservations: List<StockReservation> = emptyList(),
)
