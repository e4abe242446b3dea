package de.lanrerex.werkstatt.api

import kotlinx.serialization.Serializable

/**
 * The scanned code, as the scanner typed it.
 */
@Serializable
data class ScanRequest(val value: String)
