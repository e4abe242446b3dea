/*
 * Checks that opening a pick list enqueues a SyncWorker job. The job waits for its constraints
 * and, once they are met, leaves the list's outbox row applied after one attempt.
 */
package de.lanrerex.werkstatt

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

import de.lanrerex.werkstatt.sync.SyncWorker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Test

class SyncWorkerTest : UiTest() {
    @Test
    fun openedPickListIsSentOnceConnected() {
        val application = app.activity.application as WorkshopApplication
        // The test WorkManager must be set up before anything enqueues work, so that the enqueued
        // work goes to it and runs synchronously.
        WorkManagerTestInitHelper.initializeTestWorkManager(application, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        enrol()
        // Creates list PL-0001 for order 1 through the API, so it shows under Kommissionierung.
        runBlocking { application.container.api.createPickList(1) }
        click("Kommissionierung")
        waitFor("PL-0001 · open · AU-2024-0001")
        click("PL-0001 · open · AU-2024-0001")

        val workManager = WorkManager.getInstance(application)
        // Work is looked up by the worker's class name used as a tag.
        val work = { workManager.getWorkInfosByTag(SyncWorker::class.java.name).get() }
        app.waitUntil(10_000) { work().isNotEmpty() }
        // The job stays ENQUEUED until the test driver reports its constraints as met.
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
        WorkManagerTestInitHelper.getTestDriver(application)!!.setAllConstraintsMet(work().single().id)
        app.waitUntil(10_000) { work().single().state == WorkInfo.State.SUCCEEDED }

        // Room refuses queries on the main thread, which the test runs on. The generated
        // WorkshopDatabase_Impl names the table mobile_outbox.
        val rows = runBlocking(Dispatchers.IO) {
            application.container.database.query("SELECT resourceId, status, attempts FROM mobile_outbox", null).use {
                // Reads cursor rows into strings until moveToNext returns false.
                generateSequence { if (it.moveToNext()) "${it.getString(0)} ${it.getString(1)} ${it.getInt(2)}" else null }.toList()
            }
        }
        // Exactly one row, for PL-0001, applied after one attempt.
        assertEquals(listOf("PL-0001 applied 1"), rows)
    }
}
