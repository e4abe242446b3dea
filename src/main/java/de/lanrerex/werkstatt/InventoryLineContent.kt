/*
 * Renders one inventory count line as a Compose column with the material name, the expected
 * quantity and difference, an editable counted amount and a scan button. All mutable state comes
 * from the caller as MutableState holders, so typing and button presses write straight into state
 * that the caller shares with other lines.
 */
package de.lanrerex.werkstatt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lanrerex.werkstatt.api.InventoryCount
import de.lanrerex.werkstatt.api.InventoryCountLine

internal class InventoryLineContent(
    private val line: InventoryCountLine,
    private val current: InventoryCount,
    private val quantities: MutableState<Map<Long, String>>,
    private val busy: MutableState<Boolean>,
    private val scannerLineId: MutableState<Long?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Falls back to the item id when no inventory item is attached, e.g. "Material 42".
            Text(line.inventoryItem?.name ?: "Material ${line.inventoryItemId}", style = MaterialTheme.typography.titleMedium)
            // A missing expected quantity shows as "0" and a missing difference as "offen".
            Text("Soll: ${line.expectedQuantity ?: "0"} · Differenz: ${line.difference ?: "offen"}")
            // Each edit builds a new map with only this line's entry replaced, so other lines keep
            // their text; a line with no entry shows an empty field.
            OutlinedTextField(
                value = quantities.value[line.id].orEmpty(),
                onValueChange = { quantities.value = quantities.value + (line.id to it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Gezählte Menge") },
                singleLine = true,
            )
            // Scanning is only possible while the count is still open or in progress.
            val enabled = !busy.value && current.status in setOf("open", "in_progress")
            // The click only stores this line's id in the shared state and does not scan anything
            // itself.
            Button(onClick = { scannerLineId.value = line.id }, enabled = enabled) {
                Text("Scannen")
            }
        }
    }
}
