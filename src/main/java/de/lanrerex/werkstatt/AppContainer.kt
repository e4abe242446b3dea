/*
 * Bundles the network API, Room database and session objects that the application builds once at
 * startup and then shares.
 */
package de.lanrerex.werkstatt

import de.lanrerex.werkstatt.api.WorkshopApi
import de.lanrerex.werkstatt.data.WorkshopDatabase
import de.lanrerex.werkstatt.session.SessionRepository
import de.lanrerex.werkstatt.session.SessionStore

data class AppContainer(
    val api: WorkshopApi,
    val database: WorkshopDatabase,
    val sessions: SessionRepository,
    val sessionStore: SessionStore,
)
