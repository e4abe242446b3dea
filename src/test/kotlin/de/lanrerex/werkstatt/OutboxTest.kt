/*
 * Exercises the Room outbox DAO: a duplicate operation id is refused, pending lists the queued
 * rows, and updateResult either removes a row from pending or keeps it with its conflict.
 */
package de.lanrerex.werkstatt

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4

import de.lanrerex.werkstatt.data.OutboxEntity
import de.lanrerex.werkstatt.data.WorkshopDatabase

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OutboxTest {
    /**
     * Rows differ only by operation id.
     */
    private fun entity(id: String) = OutboxEntity(id, 7, "update_metadata", "pick_list", "PL-1", "{}")

    @Test
    fun appliedOperationsLeaveTheQueueAndConflictsStay() = runBlocking {
        val database = Room.databaseBuilder(ApplicationProvider.getApplicationContext(), WorkshopDatabase::class.java, "outbox-test.db").build()
        val outbox = database.outbox()
        outbox.insert(entity("b"))
        outbox.insert(entity("a"))
        // a repeated operation id is refused and keeps the queued row
        assertTrue(runCatching { outbox.insert(entity("a").copy(payload = """{"x":1}""")) }.isFailure)
        // a is listed before b, though b was inserted first, and a keeps its first payload.
        assertEquals(listOf("a" to "{}", "b" to "{}"), outbox.pending().first().map { it.operationId to it.payload })

        outbox.updateResult("a", "applied", null, null)
        outbox.updateResult("b", "conflict", "not_found", "Unbekannt")
        // The applied row leaves pending. The conflict row stays with its code, and attempts reads
        // 1 after one updateResult.
        assertEquals(listOf("b conflict not_found 1"), outbox.pending().first().map { "${it.operationId} ${it.status} ${it.conflictCode} ${it.attempts}" })
        database.close()
    }
}
