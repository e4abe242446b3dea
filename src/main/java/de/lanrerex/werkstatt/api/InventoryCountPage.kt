/*
 * Wraps count summaries under JSON key data; an absent key decodes as an empty list.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

@Serializable
data class InventoryCountPage(val data: List<InventoryCountSummary> = emptyList())
