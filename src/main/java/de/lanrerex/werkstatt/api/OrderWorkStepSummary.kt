package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A work step of an order together with the items attached to it.

@Serializable
data class OrderWorkStepSummary(
    val id: Long,
    val title: String,
    val description: String? = null,
    val status: String,
    @SerialName("duration_minutes")
    val durationMinutes: Int? = null,
    val items: List<OrderItemSummary> = emptyList(),
)
