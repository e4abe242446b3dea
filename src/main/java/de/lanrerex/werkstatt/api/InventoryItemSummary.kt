/*
 * Holds one inventory item as a kotlinx-serializable record, where id, code, name and unit are
 * required and every identifier after them defaults to null.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The snake_case keys brand_code, part_number and formatted_part_number map to camelCase
 * properties, and missing optional keys decode as null.
 */
@Serializable
data class InventoryItemSummary(
    val id: Long,
    val code: String,
    val name: String,
    val unit: String,
    val barcode: String? = null,
    @SerialName("brand_code") val brandCode: String? = null,
    val manufacturer: String? = null,
    val sku: String? = null,
    @SerialName("part_number") val partNumber: String? = null,
    @SerialName("formatted_part_number") val formattedPartNumber: String? = null
)
