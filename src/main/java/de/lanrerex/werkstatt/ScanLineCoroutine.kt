/*
 * Sends one scanned value for a count line to the server and replaces the shared count with the
 * server's response. The busy flag covers the whole call and is cleared in finally even on
 * failure, while error is reset first and set again only when an exception is caught.
 */
package de.lanrerex.werkstatt

import androidx.compose.runtime.MutableState

import de.lanrerex.werkstatt.api.InventoryCount
import de.lanrerex.werkstatt.api.ScanRequest

internal class ScanLineCoroutine(
    private val application: WorkshopApplication,
    private val lineId: Long,
    private val value: String,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val count: MutableState<InventoryCount?>,
    private val quantities: MutableState<Map<Long, String>>,
) {
    suspend fun run() {
        busy.value = true
        error.value = null
        try {
            val api = application.container.api
            // If no count is loaded, requireNotNull throws before any request, and the catch
            // reports it like any failed scan.
            count.value = api.scanInventoryCountLine(
                requireNotNull(count.value).publicId,
                lineId,
                ScanRequest(value),
            ).data
            // Refresh the editable quantities from the counted values the server returned.
            quantities.value = count.value!!.lines.associate { line ->
                line.id to line.countedQuantity.orEmpty()
            }
        } catch (exception: Exception) {
            error.value = exception.credentialErrorMessage("Scan konnte nicht erfasst werden.")
        } finally {
            busy.value = false
        }
    }
}
