/*
 * Request body enrolling a passkey: an enrollment code, identity and device details plus a flow
 * token and the signed assertion fields.
 */
package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Unannotated properties keep their Kotlin names as JSON keys.
 */
@Serializable
data class PasskeyEnrollmentRequest(
    @SerialName("enrollment_code") val enrollmentCode: String,
    val identity: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("device_identifier") val deviceIdentifier: String,
    val platform: String,
    @SerialName("flow_token") val flowToken: String,
    val id: String,
    val clientDataJSON: String,
    val authenticatorData: String,
    val signature: String,
)
