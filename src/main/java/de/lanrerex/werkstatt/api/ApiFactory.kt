/*
 * Builds the Retrofit client for the workshop API with bearer-token authentication and automatic
 * token refresh. An interceptor adds the stored access token to outgoing requests. When the server
 * answers 401, the authenticator exchanges the refresh token through a second client that sends no
 * token, saves the new session and retries once. The session store is the shared state: both the
 * interceptor and the authenticator read it, and refreshes are serialized by locking on it.
 */
package de.lanrerex.werkstatt.api

import de.lanrerex.werkstatt.BuildConfig
import de.lanrerex.werkstatt.session.SessionStore

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiFactory {
    /**
     * The build's server address; the system property werkstatt.baseUrl points the app elsewhere,
     * such as at the stand-in server on this machine.
     */
    val baseUrl: String
        get() = System.getProperty("werkstatt.baseUrl") ?: BuildConfig.WORKSHOP_BASE_URL

    fun create(sessionStore: SessionStore): WorkshopApi {
        // Unknown JSON fields are skipped instead of failing decoding, and both clients share this
        // configuration.
        val json = Json { ignoreUnknownKeys = true }
        // Has no interceptor or authenticator, so a refresh call carries no bearer header and a
        // failed refresh cannot re-enter the authenticator below.
        val refreshApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().build())
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(WorkshopApi::class.java)
        val authInterceptor = Interceptor { chain ->
            val request = chain.request().newBuilder()
            // With no stored token, the request goes out without an Authorization header.
            sessionStore.accessToken()?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }
        // OkHttp calls this on a 401 response. Returning null hands that 401 back to the caller,
        // and returning a request retries the call with it.
        val authenticator = Authenticator { _, response ->
                val path = response.request.url.encodedPath
                // A 401 from the refresh endpoint is never answered with another refresh. A chain
                // of two responses means the retried request also failed, so each call gets at
                // most one retry.
                if (path.endsWith("/auth/refresh") || response.responseCount() >= 2) return@Authenticator null
                val failedAuthorization = response.request.header("Authorization")
                // Concurrent 401s queue here, so only one thread refreshes, and the others take
                // the branch below that reuses the token it saved.
                synchronized(sessionStore) {
                    // The token was already refreshed by another request; retry with the current one.
                    if (failedAuthorization != null && failedAuthorization != "Bearer ${sessionStore.accessToken()}") {
                        return@synchronized response.request.newBuilder()
                            .header("Authorization", "Bearer ${sessionStore.accessToken()}").build()
                    }
                    // Without a refresh token there is nothing to exchange, so the 401 is
                    // returned.
                    val refreshToken = sessionStore.refreshToken() ?: return@Authenticator null
                    // The authenticator runs synchronously on OkHttp's thread, so the suspend call
                    // is blocked on. Any exception becomes null, which returns the original 401
                    // and leaves the stored session unchanged.
                    val refreshed = runCatching { runBlocking { refreshApi.refresh(RefreshRequest(refreshToken)).data } }
                        .getOrNull() ?: return@Authenticator null
                    // Saved before retrying so the interceptor also attaches the new token to
                    // later requests.
                    sessionStore.save(refreshed)
                    response.request.newBuilder().header("Authorization", "Bearer ${refreshed.token}").build()
                }
            }
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(authInterceptor)
                    .authenticator(authenticator)
                    .build(),
            )
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(WorkshopApi::class.java)
    }
}

/**
 * Counts this response plus each earlier one linked through priorResponse: the first 401 gives 1,
 * and a 401 on its retry gives 2.
 */
private fun Response.responseCount(): Int = generateSequence(this) { it.priorResponse }.count()
