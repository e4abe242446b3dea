/*
 * Draws the body of one pick-list item: its name, status and quantities. Stock items also get a
 * quantity field, a reserve button and a scan button. All state lives in the MutableState holders
 * passed in: typed quantities by item id, the busy, error and message values, the shown pick list
 * and the item id sent to the scanner. Reserving reads the typed number and calls the repository
 * in the given scope. It then replaces the shown pick list with the result and syncs its metadata.
 * Both buttons are disabled while busy or when the pick list passed in does not have status
 * "reserved".
 */
package de.lanrerex.werkstatt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lanrerex.werkstatt.api.PickList
import de.lanrerex.werkstatt.api.PickListItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own, so the caller owns every MutableState this writes and sees each
 * change.
 */
internal class PickListItemContent(
    private val item: PickListItem,
    private val quantities: MutableState<Map<Long, String>>,
    private val current: PickList,
    private val scope: CoroutineScope,
    private val application: WorkshopApplication,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val pickList: MutableState<PickList?>,
    private val scannerItemId: MutableState<Long?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = item.inventoryItem?.name ?: "Material ${item.inventoryItemId ?: "Bestellware"}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text("Status: ${item.status} · Angefordert: ${item.requestedQuantity}")
                    Text("Reserviert: ${item.reservedQuantity} · Gepickt: ${item.pickedQuantity}")
                    // Only fulfillment type "stock" gets the entry controls; any other value,
                    // including null, shows the note in the else branch.
                    if (item.fulfillmentType == "stock") {
                        OutlinedTextField(
                            value = quantities.value[item.id] ?: "",
                            onValueChange = { quantities.value = quantities.value + (item.id to it) },
                            label = { Text("Menge") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Button(
                                onClick = {
                                    val quantity = quantities.value[item.id]?.toIntOrNull() ?: return@Button
                                    scope.launch {
                                        // Setting busy disables both buttons until the call ends;
                                        // old error and message texts are cleared so only this
                                        // attempt's outcome shows.
                                        busy.value = true
                                        error.value = null
                                        message.value = null
                                        // runCatching turns a thrown exception into a failure
                                        // result, so the code still reaches the reset of busy
                                        // below.
                                        runCatching { application.repository.reserve(item.id, quantity) }
                                            .onSuccess {
                                                message.value = "Material reserviert."
                                                // The returned pick list replaces the shown one
                                                // before its metadata is synced. A failed sync is
                                                // shown; the reservation stands.
                                                pickList.value = it
                                                runCatching { application.repository.syncPickListMetadata(it) }
                                                    .onFailure { sync ->
                                                        error.value = readableError(throwable = sync, fallback = "Abgleich fehlgeschlagen.")
                                                    }
                                            }
                                            .onFailure {
                                                // A failed reservation only sets the error text; the
                                                // shown pick list is left unchanged.
                                                error.value = readableError(
                                                    throwable = it,
                                                    fallback = "Material konnte nicht reserviert werden.",
                                                )
                                            }
                                        // Runs after success and failure alike, enabling the
                                        // buttons again.
                                        busy.value = false
                                    }
                                },
                                enabled = !busy.value && current.status == "reserved",
                            ) { Text("Reservieren") }

                            Button(
                                onClick = { scannerItemId.value = item.id },
                                enabled = !busy.value && current.status == "reserved",
                            ) { Text("Scannen") }
                        }
                    } else {
                        // Non-stock items show no reserve or scan controls.
                        Text("Bestellware: nach Wareneingang pickbar.")
                    }
                }
    }

}
