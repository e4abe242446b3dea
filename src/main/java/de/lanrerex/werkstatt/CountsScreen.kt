/*
 * Lists inventory counts, creates one, and opens one to enter, scan, submit and book its counted
 * lines. The count in view sets the mode: null shows the list with the create form, and a count
 * shows its lines and the action its status allows. Every server action goes through show, which
 * replaces the count with the server's answer and rebuilds the typed quantities from it, so edits
 * not yet submitted are dropped after each action. The busy flag is shared by all calls and
 * disables the buttons while one runs.
 */
package de.lanrerex.werkstatt

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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

import de.lanrerex.werkstatt.api.CreateInventoryCountRequest
import de.lanrerex.werkstatt.api.InventoryCount
import de.lanrerex.werkstatt.api.InventoryCountLineInput
import de.lanrerex.werkstatt.api.InventoryCountSummary
import de.lanrerex.werkstatt.api.SubmitInventoryCountRequest

import kotlinx.coroutines.launch

/**
 * Inventur: the counts, a new count, and a count's lines to scan, count, submit and book.
 */
@Composable
fun CountsScreen(application: WorkshopApplication, onBack: () -> Unit) {
    val api = application.container.api
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val count = remember { mutableStateOf<InventoryCount?>(null) }
    val quantities = remember { mutableStateOf(mapOf<Long, String>()) }
    val scannerLineId = remember { mutableStateOf<Long?>(null) }
    var counts by remember { mutableStateOf(listOf<InventoryCountSummary>()) }
    val location = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    // Runs call through load and stores its count; quantities becomes line id to counted quantity
    // as text, with "" for a line not yet counted.
    fun show(call: suspend () -> InventoryCount) = scope.load(busy, error, "Aktion fehlgeschlagen.") {
        count.value = call().also { quantities.value = it.lines.associate { line -> line.id to line.countedQuantity.orEmpty() } }
    }
    val shown = count.value
    // Keyed on whether a count is open, so the list reloads on entry and each time the detail
    // closes; the load runs in the screen's scope rather than the effect's.
    LaunchedEffect(shown == null) {
        if (shown == null) scope.load(busy, error, "Laden fehlgeschlagen.") { counts = api.inventoryCounts().data }
    }
    val modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
    Column {
        // Back first closes an open count and leaves the area only from the list.
        AreaHeader("Inventur") { if (shown == null) onBack() else count.value = null }
        if (shown == null) {
            Field("Lagerplatz-ID", location, modifier)
            Field("Notiz", notes, modifier)
            Button({
                // A location text that is not a whole number and a blank note are both sent as
                // null.
                show { api.createInventoryCount(CreateInventoryCountRequest(null, location.value.toLongOrNull(), notes.value.ifBlank { null })).data }
            }, modifier, !busy.value) { Text("Neue Inventur") }
            ErrorText(error)
            ItemList(counts, { it.id }) {
                val select = SelectInventoryCountAction({ id -> show { api.inventoryCount(id).data } }, it)
                Text("${it.publicId} · ${it.status}", Modifier.fillMaxWidth().clickable(onClick = select).padding(16.dp))
            }
        } else {
            Text("${shown.publicId} · ${shown.status}", modifier)
            // Open and in-progress counts can be submitted and submitted ones booked; other
            // statuses get no button.
            when (shown.status) {
                "open", "in_progress" -> Button({
                    // Only lines whose text parses as a Double are sent, keyed by the line id as a
                    // string: {5: "3", 7: "", 9: "3,5"} sends only "5" with 3.0.
                    val lines = quantities.value.mapNotNull { (id, typed) -> typed.toDoubleOrNull()?.let { "$id" to InventoryCountLineInput(it) } }.toMap()
                    show { api.submitInventoryCount(shown.publicId, SubmitInventoryCountRequest(lines)).data }
                }, modifier, !busy.value) { Text("Abschicken") }
                "submitted" -> Button({ show { api.applyInventoryCount(shown.publicId).data } }, modifier, !busy.value) { Text("Buchen") }
            }
            ErrorText(error)
            ItemList(shown.lines, { it.id }) { line ->
                Card(Modifier.padding(vertical = 4.dp)) {
                    with(InventoryLineContent(line, shown, quantities, busy, scannerLineId)) { invoke() }
                }
            }
            // Clearing the line id before launching closes the dialog; the scan is then launched
            // directly in the screen scope, not through load, and gets the states it may change.
            scannerLineId.value?.let { lineId ->
                ScanDialog({ scannerLineId.value = null }) { code ->
                    scannerLineId.value = null
                    scope.launch { ScanLineCoroutine(application, lineId, code, busy, error, count, quantities).run() }
                }
            }
        }
    }
}
