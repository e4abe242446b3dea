/*
 * Models one part record for JSON with kotlinx.serialization, mapping snake_case keys onto
 * properties.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and brand_code are required when decoding; every other key may be missing and defaults
 * to null, and exportUnitPrice stays text rather than a number.
 */
@Serializable
data class PartSummary(
    val id: Long,
    @SerialName("brand_code") val brandCode: String,
    val sku: String? = null,
    @SerialName("part_number") val partNumber: String? = null,
    val name: String? = null,
    val description: String? = null,
    @SerialName("export_model_number") val exportModelNumber: String? = null,
    @SerialName("export_description") val exportDescription: String? = null,
    @SerialName("export_unit_price") val exportUnitPrice: String? = null,
    val manufacturer: ManufacturerSummary? = null,
)
