package de.lanrerex.werkstatt.data

import de.lanrerex.werkstatt.api.PickList
import de.lanrerex.werkstatt.api.PickQuantityRequest
import de.lanrerex.werkstatt.api.WorkshopApi
import de.lanrerex.werkstatt.session.SessionStore

import java.util.UUID

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Works on the pick list last handed to syncPickListMetadata, the one the pick-list screen shows.
 * It is the only writer of the outbox.
 */
class PickListRepository(
    private val api: WorkshopApi,
    private val outbox: OutboxDao,
    private val sessionStore: SessionStore,
    private val onQueued: () -> Unit,
) {
    @Volatile
    private var current: PickList? = null

    /**
     * Books the quantity on the item of the current list and returns the updated list.
     */
    suspend fun reserve(itemId: Long, quantity: Int): PickList {
        val pickList = current ?: error("Keine Kommissionierliste geöffnet.")
        return api.pickListItem(pickList.publicId, itemId, PickQuantityRequest(quantity.toDouble())).data
    }

    /**
     * Remembers the list and queues its metadata for the background sync. Without an enrolled
     * device there is no device id to send, and nothing is queued.
     */
    suspend fun syncPickListMetadata(pickList: PickList) {
        current = pickList
        val deviceId = sessionStore.deviceId() ?: return
        val payload = buildJsonObject {
            put("public_id", JsonPrimitive(pickList.publicId))
            put("status", JsonPrimitive(pickList.status))
            put("assigned_to", JsonPrimitive(pickList.assignedTo))
        }
        outbox.insert(
            OutboxEntity(
                operationId = UUID.randomUUID().toString(),
                deviceId = deviceId,
                operation = "update_metadata",
                resourceType = "pick_list",
                resourceId = pickList.publicId,
                payload = payload.toString(),
            ),
        )
        onQueued()
    }
}
