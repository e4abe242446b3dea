/*
 * Shows the sign-in form and runs one of four flows from its fields: password login, enrolment of
 * this device by code, enrolment by passkey, and passkey login. Every flow runs through load, so
 * all share busy, which disables every button while one runs, and error, which shows the readable
 * text of a failure. The passkey flows fetch options from the server, get an assertion from the
 * credential manager with passkeyAssertion, and send its four fields back with the options'
 * flowToken. The passkey login button shows only when the session store's flag is set, and a
 * passkey enrolment sets it.
 */
package de.lanrerex.werkstatt

import android.content.Context
import android.os.Build

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential

import de.lanrerex.werkstatt.api.EnrollmentCodeParser
import de.lanrerex.werkstatt.api.EnrollmentRequest
import de.lanrerex.werkstatt.api.PasskeyEnrollmentRequest
import de.lanrerex.werkstatt.api.PasskeyLoginOptionsRequest
import de.lanrerex.werkstatt.api.PasskeyLoginRequest
import de.lanrerex.werkstatt.api.PasskeyOptionsData
import de.lanrerex.werkstatt.api.PasskeyOptionsRequest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The one screen while signed out: password sign-in, enrolment with a code or a passkey, and
 * passkey sign-in once a passkey enrolment has enabled it.
 */
@Composable
fun SignInScreen(application: WorkshopApplication) {
    val container = application.container
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    // Kept as a plain remembered String for the masked field below, because Field has no visual
    // transformation.
    var password by remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Read once when the screen enters, so a flag set by a passkey enrolment here is not seen
    // until the screen is composed again.
    val passkeyEnabled = remember { container.sessionStore.biometricEnabled() }

    fun run(fallback: String, block: suspend () -> Unit) = scope.load(busy, error, fallback, block)

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Anmeldung", style = MaterialTheme.typography.headlineSmall)
        Field("E-Mail", email, Modifier.fillMaxWidth())
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Passwort") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        Field("Freigabecode", code, Modifier.fillMaxWidth())
        // The email is trimmed, the password is sent as typed, and the device model names the
        // device.
        Button(
            onClick = { run("Anmeldung fehlgeschlagen.") { container.sessions.login(email.value.trim(), password, Build.MODEL) } },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Anmelden") }
        Button(
            onClick = {
                run("Gerät konnte nicht freigegeben werden.") {
                    // The code is parsed before the request is built; if parsing throws, the
                    // enrolment stops and load shows the exception's message or the fallback.
                    container.sessions.enroll(
                        EnrollmentRequest(
                            enrollmentCode = EnrollmentCodeParser.parse(code.value),
                            identity = email.value.trim(),
                            password = password,
                            deviceName = Build.MODEL,
                            deviceIdentifier = container.sessionStore.deviceIdentifier(),
                            platform = "android",
                        ),
                    )
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Gerät freigeben") }
        Button(
            onClick = {
                run("Passkey-Freigabe fehlgeschlagen.") {
                    // Options, assertion and enrolment run in that order with the same flowToken;
                    // any failure skips the flag below.
                    val options = container.api.passkeyOptions(PasskeyOptionsRequest(email.value.trim())).data
                    val passkey = passkeyAssertion(context, options)
                    container.sessions.enrollWithPasskey(
                        PasskeyEnrollmentRequest(
                            enrollmentCode = EnrollmentCodeParser.parse(code.value),
                            identity = email.value.trim(),
                            deviceName = Build.MODEL,
                            deviceIdentifier = container.sessionStore.deviceIdentifier(),
                            platform = "android",
                            flowToken = options.flowToken,
                            id = passkey.getValue("id"),
                            clientDataJSON = passkey.getValue("clientDataJSON"),
                            authenticatorData = passkey.getValue("authenticatorData"),
                            signature = passkey.getValue("signature"),
                        ),
                    )
                    // Set only after the enrolment returned, so a failed enrolment leaves passkey
                    // login hidden.
                    container.sessionStore.setBiometricEnabled(true)
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Mit Passkey freigeben") }
        if (passkeyEnabled) {
            Button(
                onClick = {
                    run("Passkey-Anmeldung fehlgeschlagen.") {
                        // The device id stored by an earlier enrolment goes into both requests;
                        // with none, the elvis branch runs before any request is sent.
                        val deviceId = container.sessionStore.deviceId()
                            ?: error("Dieses Gerät wurde noch nicht freigegeben.")
                        // The result is used as passkey options, and its flowToken goes back with
                        // the assertion.
                        val options = PasskeyLoginOptionsLambda(application)(PasskeyLoginOptionsRequest(email.value.trim(), deviceId))
                        val passkey = passkeyAssertion(context, options)
                        PasskeyLoginLambda(application)(
                            PasskeyLoginRequest(
                                identity = email.value.trim(),
                                deviceId = deviceId,
                                flowToken = options.flowToken,
                                id = passkey.getValue("id"),
                                clientDataJSON = passkey.getValue("clientDataJSON"),
                                authenticatorData = passkey.getValue("authenticatorData"),
                                signature = passkey.getValue("signature"),
                            ),
                        )
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Mit Passkey anmelden") }
        }
        // Shows the last failure's text; each new attempt clears it first.
        ErrorText(error)
    }
}

/**
 * Asks the credential manager for a passkey assertion over the server's options and returns its
 * id, clientDataJSON, authenticatorData and signature.
 */
private suspend fun passkeyAssertion(context: Context, options: PasskeyOptionsData): Map<String, String> {
    // The server's public key options go to the credential manager in their text form.
    val request = GetCredentialRequest(listOf(GetPublicKeyCredentialOption(options.publicKey.toString())))
    // A credential of another type fails the cast; a GetCredentialException from the manager shows
    // its own error message through credentialErrorMessage.
    val credential = CredentialManager.create(context).getCredential(context, request).credential as PublicKeyCredential
    val json = Json.parseToJsonElement(credential.authenticationResponseJson).jsonObject
    // getValue throws for a missing key, so a response without any of these fields fails the whole
    // flow.
    val response = json.getValue("response").jsonObject
    // The id sits at the top level of the response JSON, and the other three fields are inside its
    // response object.
    return mapOf(
        "id" to json.getValue("id").jsonPrimitive.content,
        "clientDataJSON" to response.getValue("clientDataJSON").jsonPrimitive.content,
        "authenticatorData" to response.getValue("authenticatorData").jsonPrimitive.content,
        "signature" to response.getValue("signature").jsonPrimitive.content,
    )
}
