/*
 * Builds the app's shared dependencies when the process starts, creates the repository lazily and
 * offers a way to schedule background sync. onCreate must run before container or repository is
 * read. The repository is built from the container's API, outbox and session store, and it gets
 * enqueueSync as its callback.
 */
package de.lanrerex.werkstatt

import android.app.Application

import androidx.room.Room
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import de.lanrerex.werkstatt.api.ApiFactory
import de.lanrerex.werkstatt.data.PickListRepository
import de.lanrerex.werkstatt.data.WorkshopDatabase
import de.lanrerex.werkstatt.session.SessionRepository
import de.lanrerex.werkstatt.session.SessionStore
import de.lanrerex.werkstatt.sync.SyncWorker

class WorkshopApplication : Application(), Configuration.Provider {
    /**
     * Set only in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    /**
     * Created on first access, which must come after onCreate, and the same instance is reused
     * after that.
     */
    val repository: PickListRepository by lazy {
        PickListRepository(container.api, container.database.outbox(), container.sessionStore, ::enqueueSync)
    }

    /**
     * WorkManager is initialised on demand from this configuration, in any host.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val sessions = SessionStore(this)
        val database = Room.databaseBuilder(this, WorkshopDatabase::class.java, "werkstatt.db").build()
        // ApiFactory.create is called twice, so api and the client inside SessionRepository are
        // separate clients that share one SessionStore and therefore the same tokens.
        container = AppContainer(
            api = ApiFactory.create(sessions),
            database = database,
            sessions = SessionRepository(ApiFactory.create(sessions), sessions),
            sessionStore = sessions,
        )
    }

    /**
     * Each call enqueues a new one-time SyncWorker run, which WorkManager holds until a network
     * connection is available. Calls are not merged, so three calls queue three runs.
     */
    fun enqueueSync() {
        val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(this).enqueue(request)
    }
}
