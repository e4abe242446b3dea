/*
 * Serializable payload holding one quantity, stored as a Double so fractional amounts fit.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

@Serializable
data class PickQuantityRequest(
    val quantity: Double,
)
