/*
 * Serializable page of customer summaries; missing JSON keys decode as an empty list and null
 * links and meta.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

@Serializable data class CustomerPage(
    val data: List<CustomerSummary> = emptyList(),
    val links: PageLinks? = null,
    val meta: PageMeta? = null,
)
