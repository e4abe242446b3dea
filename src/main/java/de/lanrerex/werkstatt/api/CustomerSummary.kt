/*
 * Holds one customer as decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties and nesting vehicle and order summaries.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name are required; missing keys get defaults, and the count fields are not derived
 * from the list sizes.
 */
@Serializable
data class CustomerSummary(
    val id: Long,
    val name: String,
    @SerialName("customer_number") val customerNumber: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val notes: String? = null,
    @SerialName("vehicles_count") val vehiclesCount: Int = 0,
    @SerialName("orders_count") val ordersCount: Int = 0,
    val vehicles: List<VehicleSummary> = emptyList(),
    val orders: List<OrderSummary> = emptyList(),
)
