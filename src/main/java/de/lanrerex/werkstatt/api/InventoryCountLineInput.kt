/*
 * JSON input for one counted line; a missing note decodes as null.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InventoryCountLineInput(
    @SerialName("counted_quantity") val countedQuantity: Double,
    val note: String? = null,
)
