/*
 * Holds one storage location's stock figures, decoded from JSON whose snake_case keys map onto
 * these camelCase properties.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quantities are Doubles, so fractional stock amounts are kept.
 */
@Serializable
data class InventoryLocationSummary(
    val id: Long,
    val code: String,
    @SerialName("warehouse_code") val warehouseCode: String,
    val label: String,
    val quantity: Double,
    @SerialName("reserved_quantity") val reservedQuantity: Double,
    @SerialName("available_quantity") val availableQuantity: Double,
)
