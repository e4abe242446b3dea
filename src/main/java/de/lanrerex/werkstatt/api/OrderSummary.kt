package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

/**
 * An order as lists show it; a missing number or customer decodes as null.
 */
@Serializable
data class OrderSummary(
    val id: Long,
    val number: String? = null,
    val status: String,
    val customer: CustomerReference? = null,
)
