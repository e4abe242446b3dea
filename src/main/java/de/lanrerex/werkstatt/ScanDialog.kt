/*
 * Asks for a code in a dialog and hands it to onScan, or calls onDismiss on cancel or an outside
 * tap.
 */
package de.lanrerex.werkstatt

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Takes a code, typed as a keyboard scanner does, for onScan. */
@Composable
fun ScanDialog(onDismiss: () -> Unit, onScan: (String) -> Unit) {
    // Starts empty each time the dialog enters composition.
    var code by remember { mutableStateOf("") }
    // Übernehmen passes the text as typed, even when empty, and does not close the dialog itself.
    AlertDialog(
        onDismiss,
        { Button({ onScan(code) }) { Text("Übernehmen") } },
        dismissButton = { TextButton(onDismiss) { Text("Abbrechen") } },
        title = { Text("Code scannen") },
        text = { OutlinedTextField(code, { code = it }, label = { Text("Code") }, singleLine = true) },
    )
}
