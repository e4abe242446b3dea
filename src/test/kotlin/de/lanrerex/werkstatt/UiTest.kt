package de.lanrerex.werkstatt

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4

import de.lanrerex.werkstatt.stubs.StandInServer
import de.lanrerex.werkstatt.stubs.WorkshopServer

import org.junit.Rule
import org.junit.runner.RunWith

/**
 * The real activity against a fresh workshop server stand-in.
 */
@RunWith(AndroidJUnit4::class)
abstract class UiTest {
    @get:Rule(order = 0)
    val standIn = StandInServer()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    val server: WorkshopServer get() = standIn.server

    fun type(label: String, text: String) = app.onNodeWithText(label).performTextReplacement(text)

    fun click(text: String) {
        app.onNodeWithText(text).performClick()
        app.waitForIdle()
    }

    /** Waits until the text shows, as the answer of a call comes in. */
    fun waitFor(text: String, substring: Boolean = false) =
        app.waitUntil(10_000) { app.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Enrols this device with the code and the seed user's password, which signs in. */
    fun enrol(code: String = WorkshopServer.ENROLLMENT_CODE) {
        waitFor("Anmeldung")
        type("E-Mail", WorkshopServer.EMAIL)
        type("Passwort", WorkshopServer.PASSWORD)
        type("Freigabecode", code)
        click("Gerät freigeben")
        waitFor("Abmelden")
    }
}
