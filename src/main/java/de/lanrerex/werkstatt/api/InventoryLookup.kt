/*
 * Pairs an item with its locations; absent locations decode as empty.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

@Serializable
data class InventoryLookup(
    val item: InventoryItemSummary,
    val locations: List<InventoryLocationSummary> = emptyList(),
)
