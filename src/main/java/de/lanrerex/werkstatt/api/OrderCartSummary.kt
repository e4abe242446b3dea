package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

/**
 * Kleine Zusammenfassung einer Bestellung.
 */
@Serializable
data class OrderCartSummary(
    val id: Long,
    val number: String? = null,
    val status: String,
    val items: List<OrderItemSummary> = emptyList(),
)
