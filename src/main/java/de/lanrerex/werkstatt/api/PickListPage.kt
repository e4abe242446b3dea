/*
 * Decodes one page of pick-list summaries; absent JSON fields become an empty list or null.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

@Serializable
data class PickListPage(
    val data: List<PickListSummary> = emptyList(),
    val links: PageLinks? = null,
    val meta: PageMeta? = null,
)
