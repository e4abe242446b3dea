package de.lanrerex.werkstatt

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

@Composable
fun CountsScreen(application: WorkshopApplication, onBack: () -> Unit) {
    Column { AreaHeader("Inventur", onBack) }
}
