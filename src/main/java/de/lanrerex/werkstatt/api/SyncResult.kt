/*
 * Serializable outcome of one synced operation, with snake_case JSON keys mapped to properties.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The conflict and timestamp fields default to null, so the JSON may leave them out.
 */
@Serializable
data class SyncResult(
    @SerialName("operation_id") val operationId: String,
    val status: String,
    @SerialName("conflict_code") val conflictCode: String? = null,
    @SerialName("conflict_message") val conflictMessage: String? = null,
    @SerialName("processed_at") val processedAt: String? = null,
)
