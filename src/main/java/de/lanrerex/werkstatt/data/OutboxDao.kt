/*
 * Room access to the outbox table: rows are inserted, unfinished ones are observed as a Flow, and
 * each attempt's outcome is written back.
 */
package de.lanrerex.werkstatt.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    /**
     * Conflict rows stay in the list next to pending ones; operationId is a String, so the order
     * is textual.
     */
    @Query("SELECT * FROM outbox WHERE status IN ('pending', 'conflict') ORDER BY operationId")
    fun pending(): Flow<List<OutboxEntity>>

    @Insert
    suspend fun insert(operation: OutboxEntity)

    /**
     * Each call adds one attempt and overwrites both conflict fields, nulls included.
     */
    @Query("UPDATE outbox SET status = :status, attempts = attempts + 1, conflictCode = :code, conflictMessage = :message WHERE operationId = :operationId")
    suspend fun updateResult(operationId: String, status: String, code: String?, message: String?)
}
