/*
 * Describes one inventory count as a kotlinx-serializable record, mapping snake_case JSON keys to
 * properties.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Warehouse, storage location and notes default to null, so JSON without those keys still decodes.
 */
@Serializable
data class InventoryCountSummary(
    val id: Long,
    @SerialName("public_id") val publicId: String,
    val status: String,
    @SerialName("warehouse_id") val warehouseId: Long? = null,
    @SerialName("storage_location_id") val storageLocationId: Long? = null,
    val notes: String? = null,
)
