/*
 * Serializable request body for creating an inventory count; every field defaults to null, so
 * absent JSON keys decode as null.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class CreateInventoryCountRequest(
    @SerialName("warehouse_id")        val warehouseId: Long? = null,
    @SerialName("storage_location_id") val storageLocationId: Long? = null,
    val notes: String? = null,
)
