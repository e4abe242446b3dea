/*
 * Describes a pick list decoded with kotlinx serialization, mapping snake_case JSON keys to Kotlin
 * properties and giving the optional fields defaults so payloads may leave them out.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing assigned_to or order decodes as null and missing items as an empty list, and by
 * default encoding leaves out fields that still hold these defaults.
 */
@Serializable
data class PickList(
    val id: Long,
    @SerialName("public_id") val publicId: String,
    @SerialName("order_id") val orderId: Long,
    val status: String,
    @SerialName("assigned_to") val assignedTo: Long? = null,
    val order: PickListOrderSummary? = null,
    val items: List<PickListItem> = emptyList(),
)
