package de.lanrerex.werkstatt

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

@Composable
fun PartsScreen(application: WorkshopApplication, onBack: () -> Unit) {
    Column { AreaHeader("Teile", onBack) }
}
