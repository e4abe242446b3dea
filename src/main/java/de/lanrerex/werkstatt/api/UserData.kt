/*
 * Serializable user record, where permissions becomes an empty list when the JSON leaves it out.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

@Serializable
data class UserData(
    val id: Long,
    val name: String,
    val email: String,
    val role: String,
    val permissions: List<String> = emptyList(),
)
