/*
 * One page of order summaries, with optional page links and meta.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

@Serializable
data class OrderPage(
    val data: List<OrderSummary> = emptyList(),
    val links: PageLinks? = null,
    val meta: PageMeta? = null,
)
