package de.lanrerex.werkstatt.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Enrols this device with an enrolment code and the user's password.
 */
@Serializable
data class EnrollmentRequest(
    @SerialName("enrollment_code") val enrollmentCode: String,
    val identity: String,
    val password: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("device_identifier") val deviceIdentifier: String,
    val platform: String,
)
