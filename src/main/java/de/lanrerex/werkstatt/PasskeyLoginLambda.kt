/*
 * Wraps passkey login as a suspend function object that passes each request to the session handler
 * in the application's container and returns nothing.
 */
package de.lanrerex.werkstatt

import de.lanrerex.werkstatt.api.PasskeyLoginRequest

internal class PasskeyLoginLambda(
    private val application: WorkshopApplication,
) : suspend (PasskeyLoginRequest) -> Unit {
    override suspend fun invoke(request: PasskeyLoginRequest) {
        application.container.sessions.loginWithPasskey(request)
    }
}
