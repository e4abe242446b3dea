/*
 * Tracks the app's sign-in state by sending login, enrollment, passkey and refresh requests to
 * WorkshopApi and saving each returned session in SessionStore. The authenticated flow starts from
 * whether the store holds a refresh token. It turns true after every successful save or refresh,
 * and false on clear or a failed restore. restore is meant to run at startup: with no access token
 * in memory it refreshes, and otherwise it validates through me().
 */
package de.lanrerex.werkstatt.session

import de.lanrerex.werkstatt.api.EnrollmentRequest
import de.lanrerex.werkstatt.api.LoginRequest
import de.lanrerex.werkstatt.api.PasskeyEnrollmentRequest
import de.lanrerex.werkstatt.api.PasskeyLoginRequest
import de.lanrerex.werkstatt.api.RefreshRequest
import de.lanrerex.werkstatt.api.SessionData
import de.lanrerex.werkstatt.api.WorkshopApi

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionRepository(
    private val api: WorkshopApi,
    private val store: SessionStore
) {
    private val current = MutableStateFlow(store.hasSession())
    val authenticated: StateFlow<Boolean> = current.asStateFlow()

    suspend fun login(identity: String, password: String, deviceName: String): SessionData {
        // Password login needs a device id stored by an earlier enrollment or login; without one,
        // this throws IllegalStateException before any network call.
        val deviceId = store.deviceId() ?: error("Dieses Gerät wurde noch nicht freigegeben.")
        return api.login(
            LoginRequest(
                identity = identity,
                password = password,
                deviceName = deviceName,
                deviceId = deviceId
            )
        ).data.also(::save)
    }

    suspend fun enroll(request: EnrollmentRequest): SessionData {
        return api.enroll(request).data.also(::save)
    }

    suspend fun enrollWithPasskey(request: PasskeyEnrollmentRequest): SessionData {
        return api.enrollWithPasskey(request).data.also(::save)
    }

    suspend fun loginWithPasskey(request: PasskeyLoginRequest): SessionData {
        return api.loginWithPasskey(request).data.also(::save)
    }

    /**
     * Returns null without calling the API when no refresh token is stored; a failing request
     * throws and leaves the stored state untouched.
     */
    suspend fun refresh(): SessionData? {
        val refreshToken = store.refreshToken() ?: return null
        return api.refresh(RefreshRequest(refreshToken)).data.also {
            store.save(it)
            current.value = true
        }
    }

    suspend fun restore(): Boolean {
        if (!store.hasSession()) {
            current.value = false
            return false
        }
        // Any failure while validating the stored session drops it; a cancelled check keeps it.
        return runCatching {
            // The access token lives only in memory, so after a process restart it is null and the
            // session is revived through refresh.
            if (store.accessToken() == null) {
                refresh() ?: error("Keine mobile Sitzung vorhanden.")
            } else {
                api.me()
            }
        }.onFailure {
            if (it is CancellationException) throw it
            clear()
        }.isSuccess
    }

    fun clear() {
        store.clear()
        current.value = false
    }

    private fun save(session: SessionData) {
        store.save(session)
        current.value = true
    }
}
