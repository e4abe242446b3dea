package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Eine Kommissionierliste. */
@Serializable
data class PickListSummary(
    val id: Long,
    @SerialName("public_id") val publicId: String,
    @SerialName("order_id") val orderId: Long,
    val status: String,
    @SerialName("assigned_to") val assignedTo: Long? = null,
    val order: PickListOrderSummary? = null,
)
