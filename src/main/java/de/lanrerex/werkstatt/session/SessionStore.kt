/*
 * Keeps session data in the encrypted preferences file "mobile_session", under a master key from
 * MasterKeys. The refresh token, email, device id, device identifier and biometric flag are
 * persisted; the access token sits only in a volatile field. hasSession depends solely on the
 * refresh token.
 */
package de.lanrerex.werkstatt.session

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import de.lanrerex.werkstatt.api.SessionData

import java.util.UUID

class SessionStore(context: Context) {
    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        "mobile_session",
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    // The access token is kept only in memory, never persisted.
    @Volatile
    private var inMemoryAccessToken: String? = null

    fun accessToken(): String? = inMemoryAccessToken

    fun refreshToken(): String? = preferences.getString(KEY_REFRESH_TOKEN, null)

    /**
     * A missing or non-numeric stored value yields null.
     */
    fun deviceId(): Long? = preferences.getString(KEY_DEVICE_ID, null)?.toLongOrNull()

    fun biometricEnabled(): Boolean = preferences.getBoolean(KEY_BIOMETRIC_ENABLED, false)

    fun setBiometricEnabled(enabled: Boolean) {
        preferences.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply()
    }

    fun hasSession(): Boolean = refreshToken() != null

    /**
     * Creates a random UUID on first use and stores it; clear leaves it in place, so it stays
     * stable across logouts.
     */
    fun deviceIdentifier(): String {
        val existing = preferences.getString(KEY_DEVICE_IDENTIFIER, null)
        if (existing != null) return existing

        return UUID.randomUUID().toString().also { identifier ->
            preferences.edit().putString(KEY_DEVICE_IDENTIFIER, identifier).apply()
        }
    }

    fun save(session: SessionData) {
        inMemoryAccessToken = session.token
        preferences.edit()
            .putString(KEY_REFRESH_TOKEN, session.refreshToken)
            .putString(KEY_USER_EMAIL, session.user.email)
            .apply {
                // Inside this apply block the receiver is the Editor, so the device id is written
                // only when present; otherwise the earlier stored id stays.
                session.deviceId?.let { putString(KEY_DEVICE_ID, it.toString()) }
            }
            .apply()
    }

    /**
     * Device id, device identifier and biometric flag survive, so a later password login still
     * finds the device id.
     */
    fun clear() {
        inMemoryAccessToken = null
        preferences.edit()
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_USER_EMAIL)
            .apply()
    }

    private companion object {
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_USER_EMAIL = "user_email"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_DEVICE_IDENTIFIER = "device_identifier"
        const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
    }
}
