/*
 * UI tests of the customer, vehicle, parts and order screens against seeded data. Each test
 * enrols, opens an area from the menu and waits for the texts the answers show. waitGone proves
 * that a search or a switch has replaced the earlier list before the next step.
 */
package de.lanrerex.werkstatt

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick

import org.junit.Test

class CustomersPartsOrdersTest : UiTest() {
    /** Waits until the text no longer shows. */
    private fun waitGone(text: String) =
        app.waitUntil(10_000) { app.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Clicks the first of the buttons with this text, then waits for the text that the answer shows. */
    private fun clickFirst(text: String, then: String) {
        // Several nodes carry the same text, for example one Fertig per work step, and this takes
        // the first.
        app.onAllNodesWithText(text)[0].performClick()
        waitFor(then)
    }

    @Test
    fun searchCustomersAndOpenOneWithItsVehicles() {
        enrol()
        click("Kunden & Fahrzeuge")
        waitFor("Thomas Schmidt")
        type("Suche", "Müller")
        click("Suchen")
        // Thomas Schmidt disappearing shows the filtered answer has arrived, so the next click
        // hits the new list.
        waitGone("Thomas Schmidt")
        click("Müller GmbH")
        waitFor("B-MG 4711 · Mercedes-Benz Sprinter 316 CDI")
        waitFor("Adresse: Hauptstraße 1, 10115 Berlin")
        waitFor("AU-2024-0001 · Status: open")
    }

    @Test
    fun switchToVehiclesAndOpenOneWithItsCustomerAndNotes() {
        enrol()
        click("Kunden & Fahrzeuge")
        waitFor("Bäckerei Weber")
        click("Fahrzeuge")
        waitFor("B-AB 1234")
        waitGone("Bäckerei Weber")
        click("B-AB 1234")
        waitFor("Kunde: K-10001 · Müller GmbH")
        waitFor("Kunde meldet Quietschen beim Bremsen.", substring = true)
        waitFor("FIN: WVWZZZCDZMW000001")
    }

    @Test
    fun searchPartsByBrandCode() {
        enrol()
        click("Teile")
        waitFor("Ölfilter")
        type("Markenkürzel", "BOS")
        click("Suchen")
        waitGone("Ölfilter")
        waitFor("Bremsbelagsatz vorne")
        waitFor("Preis: 54.90")
        // Luftfilter does not match BOS and must not show.
        check(app.onAllNodesWithText("Luftfilter").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun finishingAStepNotStartedIsRefusedThenStartAndFinish() {
        enrol()
        click("Aufträge")
        waitFor("AU-2024-0001")
        click("AU-2024-0001")
        waitFor("Ölwechsel")
        // Finishing a step that was never started is refused with this message.
        clickFirst("Fertig", "Arbeitsschritt ist nicht gestartet.")
        clickFirst("Starten", "Status: in_progress")
        // The refusal text goes once the start succeeds.
        waitGone("Arbeitsschritt ist nicht gestartet.")
        waitFor("Auftragsstatus: in_progress")
        clickFirst("Fertig", "Status: done")
        // After the first step is done, exactly one node still reads Status: open.
        check(app.onAllNodesWithText("Status: open").fetchSemanticsNodes().size == 1)
    }
}
