/*
 * Runs the client built by ApiFactory.create against a MockWebServer to check its handling of a
 * 401. A refresh that succeeds leads to exactly one retry with the new token. A refresh that fails
 * hands the first 401 back. A restore cancelled mid-call keeps the stored refresh token. Each test
 * seeds SessionStore with the same session before queueing responses.
 */
package de.lanrerex.werkstatt

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4

import de.lanrerex.werkstatt.api.ApiFactory
import de.lanrerex.werkstatt.api.SessionData
import de.lanrerex.werkstatt.api.UserData
import de.lanrerex.werkstatt.session.SessionRepository
import de.lanrerex.werkstatt.session.SessionStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

import retrofit2.HttpException

@RunWith(AndroidJUnit4::class)
class ApiFactoryTest {
    private val server = MockWebServer().apply { start() }
    private val store = SessionStore(ApplicationProvider.getApplicationContext())
    private val user = """{"id":1,"name":"Meister","email":"m@example.test","role":"mechanic"}"""
    private val baseUrl = System.getProperty("werkstatt.baseUrl")

    /**
     * Points werkstatt.baseUrl at the mock server only while create runs and then puts the old
     * value back, so create must read the URL during the call.
     */
    private fun api() = run {
        System.setProperty("werkstatt.baseUrl", server.url("/").toString())
        ApiFactory.create(store).also { System.setProperty("werkstatt.baseUrl", baseUrl) }
    }

    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    @After
    fun stop() = server.shutdown()

    @Test
    fun a401IsRetriedOnceWithTheRefreshedToken() = runBlocking {
        // Device id 3 is stored, so the end of the test can show that a refresh answer with no
        // device_id leaves the id alone.
        store.save(SessionData("old", "refresh-1", UserData(1, "Meister", "m@example.test", "mechanic"), 3))
        // Queued in call order: the first me call, the refresh, then the retried me call.
        server.enqueue(json(401, """{"message":"abgelaufen"}"""))
        server.enqueue(json(200, """{"data":{"token":"new","refresh_token":"refresh-2","user":$user}}"""))
        server.enqueue(json(200, """{"data":$user}"""))

        assertEquals("Meister", api().me().data.name)

        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/api/v1/auth/refresh", refresh.path)
        // The refresh sends the stored refresh token as its only field.
        assertEquals("""{"refresh_token":"refresh-1"}""", refresh.body.readUtf8())
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        assertEquals("refresh-2", store.refreshToken())
        assertEquals(3L, store.deviceId())
    }

    @Test
    fun aFailedRefreshHandsThe401Back() = runBlocking {
        store.save(SessionData("old", "refresh-1", UserData(1, "Meister", "m@example.test", "mechanic"), 3))
        server.enqueue(json(401, """{"message":"abgelaufen"}"""))
        server.enqueue(json(401, """{"message":"Refresh-Token ungültig"}"""))

        val failure = runCatching { api().me() }.exceptionOrNull()

        assertTrue(failure is HttpException && failure.code() == 401)
        // The message comes from the first 401, not from the refresh's Refresh-Token ungültig, so
        // readableError sees the original failure.
        assertEquals("abgelaufen", readableError(failure!!, "Fehler"))
        // One me call and one refresh, with no retry after the failed refresh.
        assertEquals(2, server.requestCount)
        assertEquals("refresh-1", store.refreshToken())
    }

    @Test
    fun aRestoreCancelledInFlightKeepsTheSession() = runBlocking {
        store.save(SessionData("old", "refresh-1", UserData(1, "Meister", "m@example.test", "mechanic"), 3))
        // The server never answers, so restore hangs in its first call.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val restore = launch(Dispatchers.IO) { SessionRepository(api(), store).restore() }
        // Blocks until that call has reached the server, so the cancellation below lands while it
        // is in flight.
        server.takeRequest()
        restore.cancelAndJoin()
        assertEquals("refresh-1", store.refreshToken())
    }
}
