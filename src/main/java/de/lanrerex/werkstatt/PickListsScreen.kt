package de.lanrerex.werkstatt

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

@Composable
fun PickListsScreen(application: WorkshopApplication, onBack: () -> Unit, openPublicId: String?) {
    Column { AreaHeader("Kommissionierung", onBack) }
}
