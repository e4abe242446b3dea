/*
 * Holds a single identity string as a kotlinx-serializable body, so its JSON form has exactly one
 * key, named identity.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

@Serializable
data class PasskeyOptionsRequest(
    val identity: String,
)
