package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Pagination metadata. */
@Serializable
data class PageMeta(
    @SerialName("current_page") val currentPage: Int = 1,
    val total: Int = 0,
)
