/*
 * Holds an inventory count that kotlinx.serialization reads from or writes to JSON, mapping
 * snake_case keys onto these properties.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent warehouse, location or notes decode as null, and absent lines decode as an empty list.
 */
@Serializable
data class InventoryCount(
  val id: Long,
  @SerialName("public_id") val publicId: String,
  val status: String,
  @SerialName("warehouse_id") val warehouseId: Long? = null,
  @SerialName("storage_location_id") val storageLocationId: Long? = null,
  val notes: String? = null,
  val lines: List<InventoryCountLine> = emptyList(),
)
