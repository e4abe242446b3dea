package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

/**
 * Paginated envelope for a list of parts, with optional
 * pagination links and metadata.
 */
@Serializable
data class PartPage(
    val data: List<PartSummary>,
    val links: PageLinks? = null,
    val meta: PageMeta? = null,
)
