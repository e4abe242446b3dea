/*
 * Holds one order line item as a serializable record: a required numeric id plus optional text
 * fields, quantity included.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field but id defaults to null, so JSON missing those keys still decodes; SerialName maps
 * the snake_case keys.
 */
@Serializable
data class OrderItemSummary(
    val id: Long,
    @SerialName("brand_code") val brandCode: String? = null,
    val sku: String? = null,
    @SerialName("part_number") val partNumber: String? = null,
    @SerialName("item_name") val itemName: String? = null,
    val description: String? = null,
    val quantity: String? = null,
    val unit: String? = null,
    val source: String? = null,
    val note: String? = null,
)
