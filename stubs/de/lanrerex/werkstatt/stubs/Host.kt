// Stand-in for the host's start-up on a device: the Robolectric hook that, before the Application is
// created, installs the device stand-ins and points the app at the workshop server stand-in on this
// machine; and the JUnit rule that runs that server for one test or one start.
package de.lanrerex.werkstatt.stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

import org.junit.rules.ExternalResource
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Found by Robolectric through META-INF/services; runs before every Application is created. The
 * property werkstatt.baseUrl (ApiFactory) gets a free loopback port once per JVM, unless it is set.
 */
class HostPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        FakeAndroidKeyStore.install()
        if (System.getProperty(BASE_URL) == null) {
            val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            System.setProperty(BASE_URL, "http://127.0.0.1:$port/")
        }
    }

    companion object {
        const val BASE_URL = "werkstatt.baseUrl"
    }
}

/**
 * A fresh workshop server stand-in, with its seed data, on the port the app was pointed at.
 */
class StandInServer : ExternalResource() {
    lateinit var server: WorkshopServer

    override fun before() {
        server = WorkshopServer(URI(System.getProperty(HostPlugin.BASE_URL)).port).start()
    }

    override fun after() = server.stop()
}
