package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One order with its customer, vehicle, work steps and carts.
 */
@Serializable
data class OrderDetail(
    val id: Long,
    val number: String? = null,
    val status: String,
    val customer: CustomerReference? = null,
    val vehicle: VehicleSummary? = null,
    @SerialName("work_steps") val workSteps: List<OrderWorkStepSummary> = emptyList(),
    val carts: List<OrderCartSummary> = emptyList(),
)
