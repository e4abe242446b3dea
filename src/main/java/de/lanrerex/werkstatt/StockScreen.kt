/*
 * Lager screen: remembered state holds the movement kind, the typed code, the looked-up item, the
 * chosen locations and the last booking text. Suchen fetches the item and its locations for the
 * kind. Buchen sends one InventoryMovementRequest through the API method that matches the kind.
 * Both calls go through scope.load with the same busy and error states, and both buttons are
 * enabled only while busy is false.
 */
package de.lanrerex.werkstatt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lanrerex.werkstatt.api.InventoryLookup
import de.lanrerex.werkstatt.api.InventoryMovementRequest

/**
 * Lager: looks up a scanned code for a receipt, issue or transfer and books it on chosen locations.
 */
@Composable
fun StockScreen(application: WorkshopApplication, onBack: () -> Unit) {
    val api = application.container.api
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // One of receive, issue or transfer. It is sent with the lookup, picks the booking method and
    // decides whether Nach chips show.
    var action by remember { mutableStateOf("receive") }
    val code = remember { mutableStateOf("") }
    var lookup by remember { mutableStateOf<InventoryLookup?>(null) }
    var from by remember { mutableStateOf<Long?>(null) }
    // Set only by the Nach chips, which show just for transfer, and every search clears it, so it
    // is null when receiving or issuing.
    var to by remember { mutableStateOf<Long?>(null) }
    val quantity = remember { mutableStateOf("") }
    var booked by remember { mutableStateOf<String?>(null) }
    val modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AreaHeader("Lager", onBack)
        Row(modifier, Arrangement.spacedBy(8.dp)) {
            // Switching the kind clears lookup, so the locations and Buchen vanish until the next
            // search, which then runs under the new kind.
            listOf("receive" to "Wareneingang", "issue" to "Entnahme", "transfer" to "Umlagerung").forEach { (key, title) ->
                FilterChip(action == key, { action = key; lookup = null }, { Text(title) })
            }
        }
        Field("Code", code, modifier)
        Button({
            scope.load(busy, error, "Kein Material gefunden.") {
                // Clearing before the call keeps an old selection from being booked on a new item.
                // If the lookup throws, lookup keeps the earlier item, but no location stays
                // chosen.
                booked = null; from = null; to = null
                lookup = api.inventoryLookup(action, code.value).data
            }
        }, modifier, !busy.value) { Text("Suchen") }
        lookup?.let { found ->
            Text("${found.item.name} · ${found.item.code} · ${found.item.unit}", modifier)
            ItemList(found.locations, { it.id }) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(from == it.id, { from = it.id }, { Text(it.code) })
                    if (action == "transfer") FilterChip(to == it.id, { to = it.id }, { Text("Nach") })
                }
                Text("${it.label} · Bestand ${it.quantity} · verfügbar ${it.availableQuantity}")
            }
            Field("Menge", quantity, modifier)
            Button({
                scope.load(busy, error, "Buchung fehlgeschlagen.") {
                    val transfer = action == "transfer"
                    val book = when (action) { "receive" -> api::receiveInventory; "issue" -> api::issueInventory; else -> api::transferInventory }
                    // For receive and issue the chosen location is the second argument and the
                    // third is null; for transfer it is the other way round. For example, a
                    // transfer from 4 to 9 gives (item, null, 4, 9, quantity). Quantity text that
                    // is not a number, such as empty text or 2,5, is sent as 0.0.
                    val request = InventoryMovementRequest(found.item.id, from.takeUnless { transfer }, from.takeIf { transfer }, to, quantity.value.toDoubleOrNull() ?: 0.0)
                    val movement = book(request).data
                    // For example, Gebucht: receive 5 after receiving 5.
                    booked = "Gebucht: ${movement.type} ${movement.quantity}"
                }
            }, modifier, !busy.value) { Text("Buchen") }
        }
        booked?.let { Text(it, modifier) }
        ErrorText(error)
    }
}
