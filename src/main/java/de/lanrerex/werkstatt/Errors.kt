package de.lanrerex.werkstatt

import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException

import java.io.IOException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import retrofit2.HttpException

/**
 * The text to show for a failed call: the server's JSON "message" for an HTTP error, the
 * exception's own message for the app's errors, and the fallback where neither says anything or
 * the network failed.
 */
fun readableError(throwable: Throwable, fallback: String): String {
    val text = when (throwable) {
        is HttpException -> runCatching {
            Json.parseToJsonElement(throwable.response()?.errorBody()?.string().orEmpty())
                .jsonObject["message"]?.jsonPrimitive?.content
        }.getOrNull()
        is IOException -> null
        else -> throwable.message
    }
    return text?.takeIf { it.isNotBlank() } ?: fallback
}

/**
 * Like readableError, and for the credential manager's errors their own message.
 */
fun Exception.credentialErrorMessage(fallback: String): String = when (this) {
    is GetCredentialException -> errorMessage?.toString()?.takeIf { it.isNotBlank() } ?: fallback
    is CreateCredentialException -> errorMessage?.toString()?.takeIf { it.isNotBlank() } ?: fallback
    else -> readableError(this, fallback)
}
