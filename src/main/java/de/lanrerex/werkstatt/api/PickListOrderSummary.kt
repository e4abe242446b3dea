/*
 * Decodes one order's id, status and number, where the number is read from the JSON key
 * order_number.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PickListOrderSummary(
    val id: Long,
    @SerialName("order_number") val orderNumber: String,
    val status: String,
)
