// Stand-in for the device's passkey service: Robolectric's android.credentials.CredentialManager
// never answers. This shadow (listed in robolectric.properties) answers a passkey request as an
// authenticator would: it signs the request's challenge for its relying party with a key of its own,
// for the first allowed credential id.
package de.lanrerex.werkstatt.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver

import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.concurrent.Executor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowPasskeyCredentialManager {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        // Only the first credential option is read and the cancellationSignal is ignored, whereas
        // the platform's CredentialManager honours cancellation and lets the user pick among the
        // offered options.
        val options = Json.parseToJsonElement(
            request.credentialOptions.first().credentialRetrievalData.getString(REQUEST_JSON).orEmpty(),
        ).jsonObject
        val credentialId = options["allowCredentials"]?.jsonArray?.firstOrNull()?.jsonObject?.get("id")?.jsonPrimitive?.content
        if (credentialId == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "Kein Passkey vorhanden.")) }
            return
        }
        val clientData = buildJsonObject {
            put("type", "webauthn.get")
            put("challenge", options.getValue("challenge").jsonPrimitive.content)
            // This origin carries the package name, whereas Android's apk-key-hash origin carries
            // a hash of the app's signing certificate.
            put("origin", "android:apk-key-hash:${context.packageName}")
        }.toString().toByteArray()
        val rpIdHash = sha256(options.getValue("rpId").jsonPrimitive.content.toByteArray())
        // flags: user present and verified; then the signature counter
        val authenticatorData = ByteBuffer.allocate(37).put(rpIdHash).put(0x05).putInt(++counter).array()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keyPair.private)
            update(authenticatorData + sha256(clientData))
            sign()
        }
        val response = buildJsonObject {
            put("id", credentialId)
            put("rawId", credentialId)
            put("type", "public-key")
            putJsonObject("response") {
                put("clientDataJSON", base64Url(clientData))
                put("authenticatorData", base64Url(authenticatorData))
                put("signature", base64Url(signature))
            }
            putJsonObject("clientExtensionResults") {}
        }
        val data = Bundle().apply { putString(RESPONSE_JSON, response.toString()) }
        executor.execute { callback.onResult(GetCredentialResponse(Credential(PUBLIC_KEY_CREDENTIAL, data))) }
    }

    private companion object {
        const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
        const val RESPONSE_JSON = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON"
        const val PUBLIC_KEY_CREDENTIAL = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
        /**
         * One key per JVM signs for whatever credential id is allowed, whereas an authenticator
         * signs with the key of that credential.
         */
        val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        var counter = 0

        fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
        fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
