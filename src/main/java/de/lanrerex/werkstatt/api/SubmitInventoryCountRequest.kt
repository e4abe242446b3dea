/*
 * Serializable payload of count line inputs keyed by string, which encodes as a JSON object.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

@Serializable
data class SubmitInventoryCountRequest(
    val lines: Map<String, InventoryCountLineInput>,
)
