/*
 * Carries a customer's id and name, plus an optional customer number.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing customer_number key decodes to the null default.
 */
@Serializable
data class CustomerReference(
    val id: Long,
    val name: String,
    @SerialName("customer_number") val customerNumber: String? = null
)
