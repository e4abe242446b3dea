/*
 * Wraps fetching passkey login options as a suspend function object that asks the application's
 * container API for options.
 */
package de.lanrerex.werkstatt

import de.lanrerex.werkstatt.api.PasskeyLoginOptionsRequest
import de.lanrerex.werkstatt.api.PasskeyOptionsData

internal class PasskeyLoginOptionsLambda(
    private val application: WorkshopApplication,
) : suspend (PasskeyLoginOptionsRequest) -> PasskeyOptionsData {
    /**
     * Only the data property of the API result reaches the caller.
     */
    override suspend fun invoke(request: PasskeyLoginOptionsRequest): PasskeyOptionsData =
        application.container.api.passkeyLoginOptions(request).data
}
