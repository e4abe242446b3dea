/*
 * Searches the parts catalogue by free text and brand code and lists the results. A search runs
 * once on entry with empty filters and again on each button press, and blank fields are sent as
 * null.
 */
package de.lanrerex.werkstatt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lanrerex.werkstatt.api.PartSummary

/**
 * Holds its state locally, so leaving and reopening the area starts with empty fields and a fresh
 * search.
 */
@Composable
fun PartsScreen(application: WorkshopApplication, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val search = remember { mutableStateOf("") }
    val brand = remember { mutableStateOf("") }
    var parts by remember { mutableStateOf(emptyList<PartSummary>()) }
    fun find() = scope.load(busy, error, "Die Suche ist fehlgeschlagen.") {
        parts = application.container.api.parts(
            search.value.trim().ifEmpty { null },
            brand.value.trim().ifEmpty { null },
        ).data
    }
    LaunchedEffect(Unit) { find() }
    Column {
        AreaHeader("Teile", onBack)
        Row(
            Modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Field("Suche", search, Modifier.weight(1f))
            Field("Markenkürzel", brand, Modifier.weight(1f))
            // Disabled while a search runs, so presses do not overlap.
            Button(onClick = { find() }, enabled = !busy.value) { Text("Suchen") }
        }
        ErrorText(error)
        // Rows have no click action; missing identifiers drop out of the joined line, as in "AB ·
        // 123", and the price line appears only when a price is set.
        ItemList(parts, { it.id }) {
            ListRow(
                it.name,
                line(it.brandCode, it.sku, it.partNumber, it.manufacturer?.name),
                it.exportUnitPrice?.let { price -> "Preis: $price" },
                it.description,
            )
        }
    }
}
