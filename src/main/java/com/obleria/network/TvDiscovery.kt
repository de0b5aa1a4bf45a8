/*
 * Finds Android TV remote services on the local network over DNS-SD and exposes them as a
 * StateFlow device list plus a StateFlow status message. State is changed on the main looper:
 * start and stop post to the handler, and every NSD callback either re-posts or arrives through
 * the handler-backed executor. Each scan gets a generation number from epoch, and stopNow bumps
 * epoch, so late callbacks from an earlier scan are dropped. On API 34+ each found service is
 * watched with a ServiceInfoCallback; below that, services are resolved one at a time through a
 * queue. Resolved services go into found via save, and publish rebuilds the list from found.
 */
package com.obleria.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.obleria.model.TvDevice
import java.net.Inet4Address
import java.util.ArrayDeque
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TvDiscovery(context: Context) {
    private val app = context.applicationContext
    private val nsd = app.getSystemService(NsdManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs each command by posting it to the main handler, so ServiceInfoCallback methods run on
     * the same thread as the rest of this class's state.
     */
    private val executor = Executor { command -> handler.post(command) }

    private val _devices = MutableStateFlow<List<TvDevice>>(emptyList())
    val devices: StateFlow<List<TvDevice>> = _devices.asStateFlow()
    private val _message = MutableStateFlow("Scan for TVs on the same local network, or enter the TV IP address.")
    val message: StateFlow<String> = _message.asStateFlow()

    /**
     * Keyed by service name, so a later save for the same name replaces the earlier entry.
     */
    private val found = LinkedHashMap<String, TvDevice>()
    private var discovery: NsdManager.DiscoveryListener? = null
    /**
     * One watch callback per service name, kept so onServiceLost and stopNow can unregister it.
     */
    private val modernCallbacks = LinkedHashMap<String, NsdManager.ServiceInfoCallback>()
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    /**
     * True while a legacy resolveService call is in flight; it keeps at most one resolve running
     * at a time.
     */
    private var resolving = false
    /**
     * Generation counter incremented by both start and stopNow. Example: start sets epoch to 1 and
     * the scan captures 1; stop sets epoch to 2, so a late onServiceFound carrying 1 returns
     * early.
     */
    private var epoch = 0
    /**
     * Held only while a scan runs and released in stopNow.
     */
    private var multicast: WifiManager.MulticastLock? = null

    /**
     * Returns the Boolean from Handler.post, which says whether the work was queued, not whether
     * discovery started.
     */
    fun start() = handler.post {
        // A running scan is left as is; stop must run first to start a fresh one.
        if (discovery != null) return@post
        val generation = ++epoch
        found.clear()
        _devices.value = emptyList()
        _message.value = "Looking for Android TV Remote Service on this network…"
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onServiceFound(info: NsdServiceInfo) {
                handler.post {
                    if (generation != epoch) return@post
                    // API 34+ watches the service for updates; older versions queue it for a
                    // one-shot resolve.
                    if (Build.VERSION.SDK_INT >= 34) observe(info, generation) else {
                        resolveQueue.add(info)
                        resolveNext(generation)
                    }
                }
            }
            override fun onServiceLost(info: NsdServiceInfo) {
                handler.post {
                    if (generation != epoch) return@post
                    found.remove(info.serviceName)
                    // Dropping the callback lets observe register a new one if the same name is
                    // found again, since observe skips names already present.
                    if (Build.VERSION.SDK_INT >= 34) modernCallbacks.remove(info.serviceName)?.let {
                        runCatching { nsd.unregisterServiceInfoCallback(it) }
                    }
                    publish()
                }
            }
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                handler.post {
                    if (generation != epoch) return@post
                    // stopNow clears the listener and releases the lock, so a later start can
                    // begin again.
                    stopNow()
                    _message.value = "TV discovery failed ($errorCode). Check local network access or enter the TV IP address."
                }
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        try {
            // The lock lets Wi-Fi deliver the multicast packets mDNS relies on; with reference
            // counting off, the one release in stopNow frees it. It stays null if WifiManager is
            // unavailable.
            multicast = app.getSystemService(WifiManager::class.java)?.createMulticastLock("ObleRia:TV-discovery")?.apply {
                setReferenceCounted(false)
                acquire()
            }
            // Set before discoverServices, so if that call throws, stopNow still sees it, tries to
            // stop it and clears it.
            discovery = listener
            nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (exc: Exception) {
            stopNow()
            _message.value = "Cannot scan: ${exc.message ?: "network unavailable"}. Enter the TV IP manually."
        }
    }

    private fun observe(info: NsdServiceInfo, generation: Int) {
        // Only one callback is registered per service name.
        if (modernCallbacks.containsKey(info.serviceName)) return
        // Callbacks are delivered through the handler-backed executor.
        val cb = object : NsdManager.ServiceInfoCallback {
            // May fire more than once as the address or port changes; each call goes to save,
            // which overwrites the entry.
            override fun onServiceUpdated(serviceInfo: NsdServiceInfo) {
                if (generation == epoch) save(serviceInfo)
            }
            override fun onServiceLost() {
                if (generation == epoch) {
                    found.remove(info.serviceName)
                    publish()
                }
            }
            override fun onServiceInfoCallbackRegistrationFailed(errorCode: Int) {
                if (generation != epoch) return
                modernCallbacks.remove(info.serviceName)
                if (generation == epoch) _message.value = "Could not resolve ${info.serviceName}; try its IP address."
            }
            override fun onServiceInfoCallbackUnregistered() = Unit
        }
        // Stored before registering so a failed registration can remove it again.
        modernCallbacks[info.serviceName] = cb
        runCatching { nsd.registerServiceInfoCallback(info, executor, cb) }.onFailure {
            modernCallbacks.remove(info.serviceName)
            _message.value = "Could not resolve ${info.serviceName}; try its IP address."
        }
    }

    private fun resolveNext(generation: Int) {
        // Leaves when a resolve is already running, when nothing is queued, or when the scan is
        // stale.
        if (resolving || resolveQueue.isEmpty() || generation != epoch) return
        // Services resolve in the order they were found.
        val info = resolveQueue.removeFirst()
        resolving = true
        try {
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                    handler.post {
                        if (generation != epoch) return@post
                        // Clearing the flag and moving on keeps one failing service from blocking
                        // the rest of the queue.
                        resolving = false
                        _message.value = "Could not resolve ${info.serviceName}; try its IP address."
                        resolveNext(generation)
                    }
                }
                override fun onServiceResolved(info: NsdServiceInfo) {
                    handler.post {
                        if (generation != epoch) return@post
                        resolving = false
                        save(info)
                        resolveNext(generation)
                    }
                }
            })
        } catch (e: Exception) {
            // A synchronous throw drops this entry and moves on to the next one.
            resolving = false
            resolveNext(generation)
        }
    }

    private fun save(info: NsdServiceInfo) {
        // Prefers an IPv4 address and otherwise takes the first address of any family; with no
        // address the service is skipped.
        val address = if (Build.VERSION.SDK_INT >= 34) {
            info.hostAddresses.firstOrNull { it is Inet4Address } ?: info.hostAddresses.firstOrNull()
        } else {
            @Suppress("DEPRECATION") info.host
        } ?: return
        val host = address.hostAddress ?: return
        // Pairing listens on port + 1, so a TV on 65535 could not be paired and is not listed.
        if (info.port !in 1..65534) return
        // Uses the UTF-8 "fn" TXT attribute when it is not blank, otherwise the service name, and
        // keeps at most 120 characters.
        val friendly = info.attributes["fn"]?.toString(Charsets.UTF_8)?.takeIf(String::isNotBlank) ?: info.serviceName
        found[info.serviceName] = TvDevice(friendly.take(120), host, info.port)
        publish()
        // The count is found.size, taken before deduplication, so two names at the same host and
        // port show one device but a count of 2.
        _message.value = "${found.size} TV service(s) found. Select your television and verify its pairing code."
    }

    private fun publish() {
        // distinctBy keeps the first entry per host:port in found's insertion order, then the list
        // is sorted by name.
        _devices.value = found.values
            .distinctBy { "${it.host}:${it.port}" }
            .sortedBy { it.name }
    }

    /**
     * Also runs when no scan is active: stopNow still bumps epoch, and the message is replaced.
     */
    fun stop() = handler.post {
        stopNow()
        _message.value = "Discovery stopped. Saved TVs and manual IP entry remain available."
    }

    private fun stopNow() {
        // Incremented first, so callbacks already posted for this scan find a stale generation and
        // do nothing.
        epoch++
        discovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        discovery = null
        if (Build.VERSION.SDK_INT >= 34) modernCallbacks.values.forEach {
            runCatching { nsd.unregisterServiceInfoCallback(it) }
        }
        modernCallbacks.clear()
        resolveQueue.clear()
        resolving = false
        // Released only if still held.
        multicast?.let { if (it.isHeld) it.release() }
        multicast = null
    }

    /**
     * Service type browsed over DNS-SD.
     */
    private companion object { const val SERVICE = "_androidtvremote2._tcp." }
}
