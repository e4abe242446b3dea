/*
 * Serializable pair of optional next and previous link strings; absent keys decode as null.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

@Serializable
data class PageLinks(
    val next: String? = null,
    val prev: String? = null,
)
