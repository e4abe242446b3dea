package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

/** Paginierte Antwort. */
@Serializable
data class VehiclePage(
    val data: List<VehicleSummary> = emptyList(),
    val links: PageLinks? = null,
    val meta: PageMeta? = null,
)
