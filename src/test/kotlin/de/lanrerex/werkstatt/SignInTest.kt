/*
 * Drives the sign-in screen through enrolment, password sign-in and passkey sign-in. Through the
 * container's SessionStore it checks that restoring a session, or calling with an expired access
 * token, replaces the stored refresh token.
 */
package de.lanrerex.werkstatt

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText

import de.lanrerex.werkstatt.stubs.WorkshopServer

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class SignInTest : UiTest() {
    private val application get() = app.activity.application as WorkshopApplication

    @Test
    fun enrolWithCodeThenSignOutAndSignInWithPassword() {
        enrol()
        click("Abmelden")
        waitFor("Anmeldung")
        type("E-Mail", WorkshopServer.EMAIL)
        type("Passwort", WorkshopServer.PASSWORD)
        click("Anmelden")
        waitFor("Abmelden")
    }

    @Test
    fun passwordSignInBeforeEnrolmentIsRefused() {
        waitFor("Anmeldung")
        type("E-Mail", WorkshopServer.EMAIL)
        type("Passwort", WorkshopServer.PASSWORD)
        click("Anmelden")
        // Password sign-in on a device that was never enrolled is refused with this text.
        app.onNodeWithText("Dieses Gerät wurde noch nicht freigegeben.").assertIsDisplayed()
    }

    @Test
    fun enrolWithPasskeyThenSignInWithIt() {
        waitFor("Anmeldung")
        // The passkey sign-in button is absent before enrolment.
        assertEquals(0, app.onAllNodes(androidx.compose.ui.test.hasText("Mit Passkey anmelden")).fetchSemanticsNodes().size)
        type("E-Mail", WorkshopServer.EMAIL)
        // The code is given as QR JSON text, which the app must parse.
        type("Freigabecode", """{"enrollment_code": "${WorkshopServer.SECOND_ENROLLMENT_CODE}"}""")
        click("Mit Passkey freigeben")
        waitFor("Abmelden")
        click("Abmelden")
        waitFor("Mit Passkey anmelden")
        type("E-Mail", WorkshopServer.EMAIL)
        click("Mit Passkey anmelden")
        waitFor("Abmelden")
    }

    @Test
    fun aStoredSessionIsRestoredInANewProcess() {
        enrol()
        val refreshToken = application.container.sessionStore.refreshToken()
        // A new process: a new container, whose access token is gone; only the refresh token is stored.
        app.runOnUiThread { application.onCreate() }
        // Recreating the activity makes it start from the rebuilt container. Reaching Abmelden
        // shows the session was restored from the refresh token alone.
        app.activityRule.scenario.recreate()
        waitFor("Abmelden")
        // The restore used the refresh token, and a new one replaced it.
        assertNotEquals(refreshToken, application.container.sessionStore.refreshToken())
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceDuringACall() {
        // With a lifetime of 0, the access token from enrolment is already expired. The lifetime
        // is set back before the call, so the refreshed token stays valid.
        server.tokenLifetimeSeconds = 0
        enrol()
        server.tokenLifetimeSeconds = 900
        val refreshToken = application.container.sessionStore.refreshToken()
        // This call meets the expired token and succeeds only after a refresh and retry.
        assertEquals(WorkshopServer.EMAIL, runBlocking { application.container.api.me() }.data.email)
        assertNotEquals(refreshToken, application.container.sessionStore.refreshToken())
    }
}
