/*
 * Searches customers or vehicles and opens one record with its details, vehicles, notes and
 * orders. Two filter chips set the kind; changing it clears the search and any open record and
 * runs a new search for that kind. Only the list for the current kind is shown, and an opened
 * record replaces the search row and list until its close button clears it. Each request goes
 * through load, so the search and the record loads share busy and error.
 */
package de.lanrerex.werkstatt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lanrerex.werkstatt.CustomerVehicleKind.CUSTOMERS
import de.lanrerex.werkstatt.CustomerVehicleKind.VEHICLES
import de.lanrerex.werkstatt.api.CustomerSummary
import de.lanrerex.werkstatt.api.VehicleSummary

/** Manufacturer and model of a vehicle. */
internal fun VehicleSummary.makeModel() = listOfNotNull(manufacturer, model).joinToString(" ")

/**
 * Takes the app for its API and onBack for the header's back button.
 */
@Composable
fun CustomersScreen(application: WorkshopApplication, onBack: () -> Unit) {
    val api = application.container.api
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val search = remember { mutableStateOf("") }
    var kind by remember { mutableStateOf(CUSTOMERS) }
    var customers by remember { mutableStateOf(emptyList<CustomerSummary>()) }
    var vehicles by remember { mutableStateOf(emptyList<VehicleSummary>()) }
    var customer by remember { mutableStateOf<CustomerSummary?>(null) }
    var vehicle by remember { mutableStateOf<VehicleSummary?>(null) }
    // A blank or whitespace-only search is sent as null; only the list of the current kind is
    // replaced, and the other keeps its last result.
    fun find() = scope.load(busy, error, "Die Suche ist fehlgeschlagen.") {
        val term = search.value.trim().ifEmpty { null }
        when (kind) {
            CUSTOMERS -> customers = api.customers(term).data
            VEHICLES -> vehicles = api.vehicles(term).data
        }
    }
    fun open(block: suspend () -> Unit) = scope.load(busy, error, "Der Eintrag konnte nicht geladen werden.", block)
    // Also runs on first composition, so the customer list loads unfiltered when the screen opens.
    LaunchedEffect(kind) {
        search.value = ""
        customer = null
        vehicle = null
        find()
    }
    Column {
        AreaHeader("Kunden & Fahrzeuge", onBack)
        Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomerVehicleKind.entries.forEach {
                val label = when (it) { CUSTOMERS -> "Kunden"; VEHICLES -> "Fahrzeuge" }
                FilterChip(selected = it == kind, onClick = { kind = it }, label = { Text(label) })
            }
        }
        ErrorText(error)
        val c = customer
        val v = vehicle
        // A customer record is checked before a vehicle record; switching kind clears both.
        when {
            c != null -> Details({ customer = null }) {
                Heading(c.name)
                Fields("Kundennummer" to c.customerNumber, "E-Mail" to c.email, "Telefon" to c.phone,
                    "Adresse" to c.address, "Notizen" to c.notes)
                Heading("Fahrzeuge")
                c.vehicles.forEach { Text(line(it.registration, it.makeModel())) }
                Heading("Aufträge")
                c.orders.forEach { Text(line(it.number, "Status: ${it.status}")) }
            }
            v != null -> Details({ vehicle = null }) {
                Heading(v.registration)
                Fields("Fahrzeug" to v.makeModel(), "FIN" to v.vin, "Betriebsstunden" to v.operatingHours, "Notizen" to v.notes,
                    "Kunde" to line(v.customer?.customerNumber, v.customer?.name ?: v.customerName))
                Heading("Notizverlauf")
                // Each note shows its body with date and author joined by line; with neither
                // present the parentheses stay empty.
                v.notesHistory.forEach { Text("${it.body} (${line(it.createdAt, it.user?.name)})") }
                Heading("Aufträge")
                v.orders.forEach { Text(line(it.number, "Status: ${it.status}")) }
            }
            else -> {
                Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Field("Suche", search, Modifier.weight(1f))
                    // A search runs only on this button; typing alone fetches nothing.
                    Button(onClick = { find() }, enabled = !busy.value) { Text("Suchen") }
                }
                when (kind) {
                    CUSTOMERS -> ItemList(customers, { it.id }) {
                        // The second line reads like "K-100 · 2 Fahrzeuge", or just the count when
                        // the number is null.
                        ListRow(it.name, line(it.customerNumber, "${it.vehiclesCount} Fahrzeuge")) {
                            // The row fetches the full record by id; the list entry itself is not
                            // used for the details.
                            open { customer = api.customer(it.id).data }
                        }
                    }
                    VEHICLES -> ItemList(vehicles, { it.id }) {
                        ListRow(it.registration, it.makeModel(), it.customerName) {
                            open { vehicle = api.vehicle(it.id).data }
                        }
                    }
                }
            }
        }
    }
}
