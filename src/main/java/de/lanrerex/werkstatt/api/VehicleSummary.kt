/*
 * Defines the serializable shape of a vehicle summary exchanged as JSON, with an optional customer
 * reference, notes history and order list nested inside it.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and type must be present when decoding. Every other property falls back to null, zero or
 * an empty list. SerialName maps the snake_case JSON keys onto the camelCase properties.
 */
@Serializable
data class VehicleSummary(
    val id: Long,
    val type: String,
    @SerialName("customer_id") val customerId: Long? = null,
    @SerialName("customer_name") val customerName: String? = null,
    @SerialName("customer_number") val customerNumber: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val registration: String? = null,
    val vin: String? = null,
    @SerialName("operating_hours") val operatingHours: String? = null,
    val notes: String? = null,
    @SerialName("orders_count") val ordersCount: Int = 0,
    val customer: CustomerReference? = null,
    @SerialName("notes_history") val notesHistory: List<VehicleNoteSummary> = emptyList(),
    val orders: List<OrderSummary> = emptyList(),
)
