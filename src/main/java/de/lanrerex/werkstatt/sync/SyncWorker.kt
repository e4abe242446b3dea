/*
 * Uploads each pending outbox entry to the sync API and stores the server's status and conflict
 * details for that entry. Entries are sent one at a time, in the order the outbox query returns
 * them.
 */
package de.lanrerex.werkstatt.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.lanrerex.werkstatt.WorkshopApplication
import de.lanrerex.werkstatt.api.SyncRequest
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class SyncWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val container = (applicationContext as WorkshopApplication).container
        return try {
            // first() takes a single snapshot of the flow, so entries added while the loop runs
            // wait for a later run.
            val pending = container.database.outbox().pending().first()
            // Each payload is stored as JSON text and parsed again here; a payload that is not a
            // JSON object throws and ends the run.
            pending.forEach { item ->
                val syncResult = container.api.sync(
                    SyncRequest(
                        deviceId = item.deviceId,
                        operationId = item.operationId,
                        operation = item.operation,
                        resourceType = item.resourceType,
                        resourceId = item.resourceId,
                        payload = Json.parseToJsonElement(item.payload).jsonObject,
                        clientVersion = item.clientVersion,
                    ),
                ).data
                // Results are stored by operation id, so each outcome lands on the entry that
                // produced it.
                container.database.outbox().updateResult(
                    item.operationId,
                    syncResult.status,
                    syncResult.conflictCode,
                    syncResult.conflictMessage,
                )
            }
            Result.success()
        } catch (_: Exception) {
            // Any failure asks WorkManager to retry the whole run, but results already stored for
            // earlier entries stay in place.
            Result.retry()
        }
    }

}
