/*
 * Extracts an enrollment code from input that is either a JSON object carrying it or the bare
 * code.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object EnrollmentCodeParser {
    fun parse(rawValue: String): String {
        val raw = rawValue.trim()
        // Invalid JSON, a non-object, a missing key or a blank value all fall back to the trimmed
        // input; {"enrollment_code":""} returns that JSON text.
        return runCatching {
            Json.parseToJsonElement(raw)
                .jsonObject["enrollment_code"]
                ?.jsonPrimitive
                ?.content
                ?.takeIf { it.isNotBlank() }
        }.getOrNull() ?: raw
    }
}
