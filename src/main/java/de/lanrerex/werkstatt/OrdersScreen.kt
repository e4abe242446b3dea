package de.lanrerex.werkstatt

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

import de.lanrerex.werkstatt.api.PickList

@Composable
fun OrdersScreen(application: WorkshopApplication, onBack: () -> Unit, onPickListCreated: (PickList) -> Unit) {
    Column { AreaHeader("Aufträge", onBack) }
}
