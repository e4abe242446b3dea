package de.lanrerex.werkstatt

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText

import de.lanrerex.werkstatt.stubs.WorkshopServer

import org.junit.Test

class SignInTest : UiTest() {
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
        app.onNodeWithText("Dieses Gerät wurde noch nicht freigegeben.").assertIsDisplayed()
    }
}
