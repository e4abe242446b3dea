/*
 * Room row for one queued operation, keyed by operationId; new rows default to pending with zero
 * attempts, so pending() emits them.
 */
package de.lanrerex.werkstatt.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "outbox")
data class OutboxEntity(
    @PrimaryKey val operationId: String,
    val deviceId: Long,
    val operation: String,
    val resourceType: String,
    val resourceId: String,
    val payload: String,
    val clientVersion: Long? = null,
    val status: String = "pending",
    val attempts: Int = 0,
    val conflictCode: String? = null,
    val conflictMessage: String? = null,
)
