/*
 * Serializable manufacturer reference holding only its id and name.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

@Serializable
data class ManufacturerSummary(
    val id: Long,
    val name: String,
)
