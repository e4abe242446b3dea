/*
 * UI tests of the stock, pick-list and inventory-count screens. press waits for a button to be
 * enabled again before clicking, and scan drives the code dialog. The tests check the numbers the
 * server sends back after each booking.
 */
package de.lanrerex.werkstatt

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement

import org.junit.Test
import org.robolectric.annotation.Config

/**
 * The dialog tests run 320dp wide: a text field in a dialog wider than that never gets idle under
 * Robolectric (robolectric/robolectric#8460).
 */
class StockPickCountTest : UiTest() {
    /** Clicks once the button is enabled again, as the previous call may still be running. */
    private fun press(text: String, index: Int = 0) {
        val node = app.onAllNodesWithText(text)[index]
        // The node is fetched anew on each check, so the wait sees its current enabled state.
        app.waitUntil(10_000) { isEnabled().matches(node.fetchSemanticsNode()) }
        node.performClick()
        app.waitForIdle()
    }

    private fun scan(code: String, index: Int = 0) {
        // index chooses among several Scannen buttons. The typed code is confirmed with
        // Übernehmen.
        press("Scannen", index)
        type("Code", code)
        click("Übernehmen")
    }

    /**
     * Pick and count rows repeat the same label, so the field is chosen by index.
     */
    private fun typeAt(label: String, index: Int, text: String) = app.onAllNodesWithText(label)[index].performTextReplacement(text)

    private fun lookUp(action: String, code: String) {
        click("Lager")
        click(action)
        type("Code", code)
        press("Suchen")
    }

    @Test
    fun receiveThenIssueMoreThanAvailable() {
        enrol()
        lookUp("Wareneingang", "4006381333931")
        waitFor("A-01-01")
        click("A-01-01")
        type("Menge", "5")
        press("Buchen")
        waitFor("Gebucht: receive 5")
        click("Entnahme")
        press("Suchen")
        // Bestand 15.0 after receiving 5 means the location held 10.0 before.
        waitFor("Regal A, Fach 1 · Bestand 15.0 · verfügbar 15.0")
        click("A-01-01")
        // 99 exceeds the 15.0 available, so the server refuses the issue.
        type("Menge", "99")
        press("Buchen")
        waitFor("Nicht genügend Bestand verfügbar.")
    }

    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun reserveListScanAndPickItems() {
        enrol()
        click("Aufträge")
        waitFor("AU-2024-0001")
        click("AU-2024-0001")
        waitFor("Kommissionierliste erstellen")
        // The button lies below the visible part of the 891dp-tall screen and must be scrolled
        // into view.
        app.onNodeWithText("Kommissionierliste erstellen").performScrollTo().performClick()
        waitFor("Liste reservieren")
        press("Liste reservieren")
        waitFor("PL-0001 · reserved · Auftrag AU-2024-0001")
        // A code that does not belong to the item is refused.
        scan("123")
        waitFor("Der gescannte Code passt nicht zu diesem Material.")
        scan("4006381333931")
        waitFor("Reserviert: 1 · Gepickt: 1")
        // Uses the second Menge field and, below, the second Reservieren button.
        typeAt("Menge", 1, "2")
        press("Reservieren", 1)
        waitFor("Material reserviert.")
        app.onNodeWithText("Reserviert: 4.5 · Gepickt: 2").assertIsDisplayed()

        // the booking stands when queueing the list for the sync fails, and the buttons come back
        (app.activity.application as WorkshopApplication).container.database.openHelper.writableDatabase.execSQL("DROP TABLE mobile_outbox")
        // With the outbox table gone, queueing the list fails with SQLite's no such table error,
        // and that error text shows on screen.
        typeAt("Menge", 1, "1")
        press("Reservieren", 1)
        waitFor("no such table", substring = true)
        // Gepickt rises from 2 to 3 and Reserviert stays 4.5.
        app.onNodeWithText("Reserviert: 4.5 · Gepickt: 3").assertIsDisplayed()
        app.onAllNodesWithText("Reservieren")[1].assertIsEnabled()
    }

    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun countScanSubmitAndBook() {
        enrol()
        click("Inventur")
        // The count is started for location id 2.
        type("Lagerplatz-ID", "2")
        press("Neue Inventur")
        waitFor("IC-0001 · open")
        // Uses the second Scannen button. The first scan moves the count from open to in_progress.
        scan("ART-0003", 1)
        waitFor("IC-0001 · in_progress")
        typeAt("Gezählte Menge", 0, "7")
        press("Abschicken")
        waitFor("IC-0001 · submitted")
        // Differenz is counted minus expected: 7 − 5 = 2. In the second line, 2 − 1 means 1 was
        // counted.
        app.onNodeWithText("Soll: 5 · Differenz: 2").assertIsDisplayed()
        app.onNodeWithText("Soll: 2 · Differenz: -1").assertIsDisplayed()
        press("Buchen")
        waitFor("IC-0001 · applied")
        // Two Zurück clicks lead back to where Lager can be clicked.
        click("Zurück")
        click("Zurück")
        lookUp("Entnahme", "ART-0002")
        // Bestand 7.0 matches the counted 7, so booking the count set the stock to the counted
        // quantity.
        waitFor("Regal A, Fach 2 · Bestand 7.0 · verfügbar 7.0")
    }
}
