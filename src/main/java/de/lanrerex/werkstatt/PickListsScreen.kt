/*
 * Lists pick lists and opens one to reserve, scan and pick its items, or jumps straight to a list
 * given by publicId. Every server answer passes through show, which stores it as the shown list
 * and then hands it to the repository's syncPickListMetadata. The item cards are handed all shared
 * state, including pickList, message and scannerItemId.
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

import de.lanrerex.werkstatt.api.PickList
import de.lanrerex.werkstatt.api.PickListSummary
import de.lanrerex.werkstatt.api.ScanRequest

/**
 * Kommissionierung: the pick lists, and a list to reserve, scan and pick. Every list shown is synced.
 */
@Composable
fun PickListsScreen(application: WorkshopApplication, onBack: () -> Unit, openPublicId: String?) {
    val api = application.container.api
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val pickList = remember { mutableStateOf<PickList?>(null) }
    val quantities = remember { mutableStateOf(mapOf<Long, String>()) }
    val scannerItemId = remember { mutableStateOf<Long?>(null) }
    var lists by remember { mutableStateOf(listOf<PickListSummary>()) }
    // The list is stored before the sync, so it shows even when the sync fails; a failure of the
    // call or of the sync lands in error.
    fun show(call: suspend () -> PickList) = scope.load(busy, error, "Aktion fehlgeschlagen.") {
        message.value = null
        application.repository.syncPickListMetadata(call().also { pickList.value = it })
    }
    val shown = pickList.value
    // Opens the list passed in from an order once, when the screen enters; a null publicId starts
    // on the list.
    LaunchedEffect(Unit) { openPublicId?.let { show { api.pickList(it).data } } }
    // Reloads the lists on entry and each time the open list is closed.
    LaunchedEffect(shown == null) {
        if (shown == null) scope.load(busy, error, "Laden fehlgeschlagen.") { lists = api.pickLists().data }
    }
    Column {
        AreaHeader("Kommissionierung") { if (shown == null) onBack() else pickList.value = null }
        if (shown == null) {
            ErrorText(error)
            ItemList(lists, { it.id }) {
                val open = Modifier.clickable { show { api.pickList(it.publicId).data } }
                Text("${it.publicId} · ${it.status} · ${it.order?.orderNumber}", open.fillMaxWidth().padding(16.dp))
            }
        } else {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Text("${shown.publicId} · ${shown.status} · Auftrag ${shown.order?.orderNumber}")
                // Reserving is offered only while the list's status is open.
                if (shown.status == "open") Button({ show { api.reservePickList(shown.publicId).data } }, enabled = !busy.value) { Text("Liste reservieren") }
                message.value?.let { Text(it) }
            }
            ErrorText(error)
            // Unlike the counts screen, show here does not reset quantities, so typed values
            // outlive a reload.
            ItemList(shown.items, { it.id }) { item ->
                Card(Modifier.padding(vertical = 4.dp)) {
                    PickListItemContent(item, quantities, shown, scope, application, busy, error, message, pickList, scannerItemId)(this)
                }
            }
            // The dialog closes before the scan is sent, and the answer replaces the shown list
            // through show.
            scannerItemId.value?.let { itemId ->
                ScanDialog({ scannerItemId.value = null }) { code ->
                    scannerItemId.value = null
                    show { api.scanPickListItem(shown.publicId, itemId, ScanRequest(code)).data }
                }
            }
        }
    }
}
