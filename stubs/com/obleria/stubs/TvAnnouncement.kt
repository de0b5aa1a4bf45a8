// Stands in for a TV's mDNS announcement of "_androidtvremote2._tcp.". Robolectric's ShadowNsdManager
// records the app's scans but plays no network, so this answers each new scan with the service and
// each new resolve callback with its loopback address, port and "fn" TXT name.
package com.obleria.stubs

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.os.MessageQueue
import java.io.Closeable
import java.net.InetAddress
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

object TvAnnouncement {
    private const val TYPE = "_androidtvremote2._tcp."

    /** Announces tv until the returned handle is closed. */
    fun announce(context: Context, tv: TvRemoteStub): Closeable {
        val nsd = Shadow.extract<ShadowNsdManager>(context.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply { serviceName = tv.name; serviceType = TYPE }
        val resolved = NsdServiceInfo().apply {
            serviceName = tv.name
            serviceType = TYPE
            port = tv.port
            hostAddresses = listOf(InetAddress.getLoopbackAddress())
            setAttribute("fn", tv.name)
        }
        val answered = mutableSetOf<Any>()
        // Runs on the main looper whenever it goes idle, which is after the app's scan calls.
        val idle = MessageQueue.IdleHandler {
            nsd.getDiscoveryListeners(TYPE).orEmpty().filter(answered::add).forEach { it.onServiceFound(service) }
            nsd.getServiceInfoCallbacks(service).orEmpty().filter(answered::add).forEach { it.onServiceUpdated(resolved) }
            true
        }
        val queue = Looper.getMainLooper().queue
        queue.addIdleHandler(idle)
        return Closeable { queue.removeIdleHandler(idle) }
    }
}
