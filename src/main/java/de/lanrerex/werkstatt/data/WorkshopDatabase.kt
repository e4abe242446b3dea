/*
 * Room database at schema version 1 holding only the outbox table, reached through outbox().
 */
package de.lanrerex.werkstatt.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [OutboxEntity::class], version = 1, exportSchema = false)
abstract class WorkshopDatabase : RoomDatabase() {
    abstract fun outbox(): OutboxDao
}
