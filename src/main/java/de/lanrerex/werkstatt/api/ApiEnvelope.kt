/*
 * Wraps a response body whose payload arrives under a top-level data key.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiEnvelope<T>(val data: T)
