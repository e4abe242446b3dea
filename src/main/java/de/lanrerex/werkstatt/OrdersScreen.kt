/*
 * Lists work orders and opens one with its work steps, carts and a button that creates a pick
 * list. The detail load and the step buttons each replace the shown order with the server's
 * answer, so statuses update without a reload. All calls share busy and error through call, and
 * each passes its own fallback text.
 */
package de.lanrerex.werkstatt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import de.lanrerex.werkstatt.api.OrderDetail
import de.lanrerex.werkstatt.api.OrderItemSummary
import de.lanrerex.werkstatt.api.OrderSummary
import de.lanrerex.werkstatt.api.PickList

/**
 * Uses the name, else the SKU, then quantity and unit; missing parts become empty and trim removes
 * the trailing space, so sku "A1", quantity "2" and no unit give "A1: 2".
 */
private fun OrderItemSummary.text() = "${itemName ?: sku.orEmpty()}: ${quantity.orEmpty()} ${unit.orEmpty()}".trim()

@Composable
fun OrdersScreen(application: WorkshopApplication, onBack: () -> Unit, onPickListCreated: (PickList) -> Unit) {
    val api = application.container.api
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var orders by remember { mutableStateOf(emptyList<OrderSummary>()) }
    var order by remember { mutableStateOf<OrderDetail?>(null) }
    fun call(fallback: String, block: suspend () -> Unit) = scope.load(busy, error, fallback, block)
    // The order list loads once per entry to the screen and is not refreshed after step changes.
    LaunchedEffect(Unit) { call("Die Aufträge konnten nicht geladen werden.") { orders = api.orders().data } }
    Column {
        AreaHeader("Aufträge", onBack)
        ErrorText(error)
        val o = order
        if (o == null) {
            ItemList(orders, { it.id }) {
                // Reads like "Status: open · customer name", or only the status when the order has
                // no customer.
                ListRow(it.number, line("Status: ${it.status}", it.customer?.name)) {
                    call("Der Auftrag konnte nicht geladen werden.") { order = api.order(it.id).data }
                }
            }
        } else Details({ order = null }) {
            Heading(o.number)
            Text("Auftragsstatus: ${o.status}")
            Text(line(o.customer?.name, o.vehicle?.registration, o.vehicle?.makeModel()))
            Heading("Arbeitsschritte")
            o.workSteps.forEach { step ->
                Heading(step.title)
                step.description?.let { Text(it) }
                Text("Status: ${step.status}")
                step.durationMinutes?.let { Text("Dauer: $it min") }
                step.items.forEach { Text(it.text()) }
                // Starten shows only for open steps; both buttons replace the order with the one
                // the server returns.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // "Fertig" shows for every step not done: the server refuses a step not started.
                    if (step.status == "open") Button(onClick = {
                        call("Der Arbeitsschritt konnte nicht gestartet werden.") { order = api.startWorkStep(o.id, step.id).data }
                    }, enabled = !busy.value) { Text("Starten") }
                    if (step.status != "done") Button(onClick = {
                        call("Der Arbeitsschritt konnte nicht abgeschlossen werden.") { order = api.finishWorkStep(o.id, step.id).data }
                    }, enabled = !busy.value) { Text("Fertig") }
                }
            }
            Heading("Warenkörbe")
            o.carts.forEach { cart ->
                Heading(line(cart.number, "Status: ${cart.status}"))
                cart.items.forEach { Text(it.text()) }
            }
            // The new pick list goes to onPickListCreated, and HomeScreen uses its publicId to
            // open it in the pick-list area; a failed create leaves the screen as it is and shows
            // the error.
            Button(onClick = {
                call("Die Kommissionierliste konnte nicht erstellt werden.") { onPickListCreated(api.createPickList(o.id).data) }
            }, enabled = !busy.value) { Text("Kommissionierliste erstellen") }
        }
    }
}
