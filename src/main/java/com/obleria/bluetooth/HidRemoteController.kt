package com.obleria.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obleria.core.RemoteTransport
import com.obleria.model.ConnectionPhase
import com.obleria.model.ConnectionState
import com.obleria.model.RemoteKey
import com.obleria.model.TransportKind
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Shows only the last two bytes of a Bluetooth address; null stays null. */
internal fun String?.maskedAddress(): String? = this?.let { "XX:XX:XX:XX:${it.takeLast(5)}" }

/**
 * The phone as a Bluetooth HID keyboard and mouse for a paired TV. Everything runs on the main
 * thread. Each start or registration attempt gets a new generation, so callbacks and jobs of an
 * older attempt do nothing.
 */
class HidRemoteController(context: Context) : RemoteTransport {
    private val context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val adapter: BluetoothAdapter
        get() = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: throw IllegalStateException("This phone has no Bluetooth radio. Wi-Fi is still available.")
    internal val preferences: SharedPreferences =
        this.context.getSharedPreferences("obleria_bluetooth", Context.MODE_PRIVATE)
    internal val session = HidSessionState()
    internal val writer = HidReportWriter()
    internal var proxy: BluetoothHidDevice? = null
    internal var generation = 0L
    /** True until start() and again after stop(). */
    internal var closed = true
    /** Bumped whenever the host or its protocol changes, so a running key sequence stops. */
    internal var commandEpoch = 0L
    internal var host: BluetoothDevice? = null
    internal var bootProtocol = false
    internal var protocolAddress: String? = null
    internal var keyboardLed: Byte = 0
    // The last state sent for each report, as GET_REPORT answers it.
    internal var keyboardReport = ByteArray(8)
    internal var consumerReport = ByteArray(2)
    internal var mouseReport = ByteArray(4)
    internal var registrationStatus = "IDLE"
    internal var registrationTimeout: Job? = null
    internal var recoveryJob: Job? = null
    internal var reconnectJob: Job? = null
    private var monitorJob: Job? = null
    private var recoveries = 0
    internal var reconnectExhausted = false
    internal var observedLink = "DISCONNECTED"
    internal var lastConnectRequestAt = 0L
    private val log = ArrayDeque<String>()

    private val mutableState = MutableStateFlow(
        ConnectionState(message = "Bluetooth remote is off", transport = TransportKind.BLUETOOTH),
    )
    override val state: StateFlow<ConnectionState> = mutableState.asStateFlow()
    internal val mutableRegistered = MutableStateFlow(false)
    val registered: StateFlow<Boolean> = mutableRegistered.asStateFlow()
    private val mutableHosts = MutableStateFlow<List<HidHost>>(emptyList())
    /** Paired devices, by name, for choosing the TV. */
    val hosts: StateFlow<List<HidHost>> = mutableHosts.asStateFlow()
    private val mutableDiagnostics = MutableStateFlow(HidDiagnostics())
    val diagnostics: StateFlow<HidDiagnostics> = mutableDiagnostics.asStateFlow()

    /** Starts a session from the saved host, or restarts a running one. */
    fun start() {
        closed = false
        recoveries = 0
        reconnectExhausted = false
        lastConnectRequestAt = 0L
        session.start(preferences.getString("last_host", null), preferences.getBoolean("reconnect", false))
        refreshBondedHosts()
        publish(ConnectionPhase.CONNECTING, "Registering this phone as a Bluetooth keyboard…")
        beginProfile()
    }

    fun stop() {
        val wasActive = session.active
        closed = true
        generation += 1
        commandEpoch += 1
        cancelJobs()
        host?.let { device -> runCatching { releaseReports(device) } }
        releaseProxy()
        host = null
        session.stop()
        mutableRegistered.value = false
        observedLink = "DISCONNECTED"
        if (wasActive) {
            registrationStatus = "STOPPED"
            publish(ConnectionPhase.IDLE, "Bluetooth remote is off")
        }
    }

    /** Selects a paired TV and connects to it once HID is registered. */
    fun connect(address: String) {
        try {
            session.select(address)
            preferences.edit().putString("last_host", address).putBoolean("reconnect", true).apply()
            reconnectExhausted = false
            lastConnectRequestAt = 0L
            if (session.connectedAddress == address) {
                promoteConnected()
                return
            }
            val name = bondedDevice(address)?.name
            publish(ConnectionPhase.CONNECTING, "Connecting to ${name ?: "the TV"} over Bluetooth…", name)
            // Another connected host is let go first; the reconnect job then asks for this one.
            host?.let { proxy?.disconnect(it) }
            // Before registration, onAppStatusChanged schedules the reconnect.
            if (session.registered) scheduleReconnect(true)
        } catch (_: SecurityException) {
            permissionError()
        }
    }

    override suspend fun press(key: RemoteKey): Result<Unit> = attempt { pressKey(key, this) }

    override suspend fun movePointer(dx: Int, dy: Int, wheel: Int): Result<Unit> =
        attempt { com.obleria.bluetooth.movePointer(dx, dy, wheel, this) }

    override suspend fun clickPointer(secondary: Boolean): Result<Unit> =
        attempt { writeReports(listOf(HidReports.click(secondary))) }

    /** A failure becomes the result; a cancelled caller stays cancelled. */
    private suspend fun attempt(command: suspend () -> Unit): Result<Unit> = try {
        command()
        Result.success(Unit)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        Result.failure(failure)
    }

    /** Lets go of the TV; it is not reconnected until selected again. */
    override fun disconnect() {
        session.reconnectEnabled = false
        preferences.edit().putBoolean("reconnect", false).apply()
        reconnectJob?.cancel()
        val device = host ?: return
        try {
            proxy?.disconnect(device)
        } catch (_: SecurityException) {
            permissionError()
        }
    }

    fun refreshBondedHosts() {
        try {
            mutableHosts.value = adapter.bondedDevices.orEmpty()
                .map { HidHost(it.name ?: it.address, it.address) }
                .sortedWith(hidHostNameComparator)
        } catch (failure: RuntimeException) {
            // Without permission or radio the list stays as it was.
            record("Paired hosts unavailable: ${safeError(failure)}", true)
        }
    }

    /** The Bluetooth diagnostics export, as JSON. */
    fun diagnosticsReport(): String = JSONObject()
        .put("generatedAt", System.currentTimeMillis())
        .put("sdk", Build.VERSION.SDK_INT)
        .put("phase", state.value.phase.name)
        .put("message", state.value.message)
        .put("registration", registrationStatus)
        .put("protocol", diagnostics.value.protocol)
        .put("link", observedLink)
        .put("host", session.connectedAddress.maskedAddress() ?: JSONObject.NULL)
        .put("selectedHost", session.selectedAddress.maskedAddress() ?: JSONObject.NULL)
        .put("reconnectEnabled", session.reconnectEnabled)
        .put("reconnectExhausted", reconnectExhausted)
        .put("bondRepairRequired", session.bondRepairRequired)
        .put("keyboardLed", keyboardLed.toInt())
        .put("pairedHosts", hosts.value.size)
        .put("log", JSONArray(log.toList()))
        .toString(2)

    internal fun beginProfile() {
        val currentGeneration = ++generation
        cancelJobs()
        releaseProxy()
        session.registration(false)
        mutableRegistered.value = false
        host = null
        if (!session.active || closed) return
        registrationStatus = "BINDING"
        try {
            record("Requesting the HID_DEVICE profile")
            val bound = adapter.getProfileProxy(
                context,
                BeginProfileListener(this, currentGeneration),
                BluetoothProfile.HID_DEVICE,
            )
            if (!bound) {
                registrationStatus = "UNSUPPORTED"
                publish(ConnectionPhase.UNSUPPORTED, "This phone does not offer Bluetooth HID. Wi-Fi is still available.")
                return
            }
        } catch (_: SecurityException) {
            permissionError()
            return
        } catch (failure: IllegalStateException) {
            publish(ConnectionPhase.UNSUPPORTED, failure.message ?: "Bluetooth is unavailable.")
            return
        }
        registrationTimeout = scope.launch { beginProfileTimeout(currentGeneration, this@HidRemoteController) }
    }

    internal fun register(service: BluetoothHidDevice, currentGeneration: Long) {
        try {
            val requested = service.registerApp(
                HidReports.sdp,
                null,
                null,
                context.mainExecutor,
                HidDeviceCallback(currentGeneration, this),
            )
            record("registerApp requested=$requested", !requested)
            if (!requested) {
                registrationFailure("Android refused HID registration. Close other apps that act as a Bluetooth keyboard, then retry.")
            }
        } catch (_: SecurityException) {
            permissionError()
        }
    }

    /** Ends this attempt; an active session retries registration up to three times. */
    internal fun registrationFailure(message: String) {
        // Late callbacks of the failed attempt are dropped.
        generation += 1
        cancelJobs()
        releaseProxy()
        session.registration(false)
        mutableRegistered.value = false
        host = null
        registrationStatus = "FAILED"
        record(message, true)
        if (!session.active || closed) return
        if (recoveries < 3) {
            recoveries += 1
            publish(ConnectionPhase.RECONNECTING, "$message Retrying…")
            val wait = recoveries * 3_000L
            recoveryJob = scope.launch { runRegistrationRecovery(wait) }
        } else {
            publish(ConnectionPhase.ERROR, message)
        }
    }

    internal fun startMonitor(currentGeneration: Long) {
        monitorJob?.cancel()
        monitorJob = scope.launch { runMonitor(currentGeneration) }
    }

    internal fun scheduleReconnect(immediate: Boolean) {
        reconnectJob?.cancel()
        if (!session.reconnectEnabled || session.selectedAddress == null) return
        val currentGeneration = generation
        reconnectJob = scope.launch { runReconnectJob(immediate, currentGeneration) }
    }

    /** Brings the session in line with the hosts Android reports connected. */
    internal fun reconcileConnection(pluggedDevice: BluetoothDevice? = null) {
        val service = proxy ?: return
        val connected = service.connectedDevices.orEmpty()
        val device = connected.firstOrNull { it.address == session.selectedAddress } ?: connected.firstOrNull()
        val current = host
        when {
            device != null -> observeConnection(device, BluetoothProfile.STATE_CONNECTED, "query")
            current != null -> observeConnection(current, BluetoothProfile.STATE_DISCONNECTED, "query")
            // The host Android keeps the virtual cable for is the one to reconnect to.
            pluggedDevice != null && session.selectedAddress == null -> session.select(pluggedDevice.address)
        }
    }

    internal fun observeConnection(device: BluetoothDevice, connectionState: Int, source: String) {
        val address = device.address
        val link = when (connectionState) {
            BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
            BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
            BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
            else -> "DISCONNECTED"
        }
        // Polling repeats what is already known; only changes are recorded.
        val known = if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            session.connectedAddress == address && host == device
        } else {
            session.connectedAddress != address && observedLink == link
        }
        if (known) return
        val previousLink = observedLink
        observedLink = link
        record("$source: ${address.maskedAddress()} $link")
        when (connectionState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // A TV that connects by itself becomes the selected host.
                if (session.selectedAddress != address) session.select(address)
                host = device
                commandEpoch += 1
                session.connected(address)
                promoteConnected()
            }
            BluetoothProfile.STATE_CONNECTING -> Unit
            else -> if (session.connectedAddress == address) {
                host = null
                commandEpoch += 1
                session.connected(null)
                if (session.reconnectEnabled && session.selectedAddress == address) {
                    publish(ConnectionPhase.RECONNECTING, "The TV disconnected. Reconnecting…", device.name)
                    scheduleReconnect(false)
                } else {
                    publish(ConnectionPhase.DISCONNECTED, "Bluetooth HID disconnected.")
                }
            } else if (
                address == session.selectedAddress && previousLink == "CONNECTING" && lastConnectRequestAt != 0L
            ) {
                // A TV that drops the connection this phone asked for has lost its pairing keys.
                session.bondRepairRequired = true
                reconnectJob?.cancel()
                publish(
                    ConnectionPhase.ERROR,
                    "The TV refused the HID connection. Forget this phone on the TV and the TV on this " +
                        "phone, then pair again while HID is ready.",
                )
            }
        }
    }

    internal fun promoteConnected() {
        val device = host ?: return
        val address = device.address
        // A protocol the TV set belongs to its host; any other host starts in report protocol.
        if (protocolAddress != address) {
            bootProtocol = false
            protocolAddress = address
        }
        reconnectJob?.cancel()
        reconnectExhausted = false
        preferences.edit().putString("last_host", address).putBoolean("reconnect", true).apply()
        val name = device.name ?: "TV"
        publish(
            ConnectionPhase.CONNECTED,
            if (bootProtocol) "Connected to $name; the TV asked for keyboard-only input." else "Connected to $name over Bluetooth.",
            name,
        )
    }

    internal fun bondedDevice(address: String?): BluetoothDevice? =
        address?.let { wanted -> adapter.bondedDevices?.firstOrNull { it.address == wanted } }

    /** Sends key-up, consumer-up and button-up for whatever is held. */
    internal fun releaseReports(device: BluetoothDevice) {
        val service = proxy ?: return
        val held = listOf(1 to keyboardReport, 2 to consumerReport, 3 to mouseReport)
            .filter { (id, report) -> (id == 1 || !bootProtocol) && report.any { it != 0.toByte() } }
        for ((id, report) in held) {
            service.sendReport(device, if (bootProtocol) 0 else id, ByteArray(report.size))
        }
        keyboardReport = ByteArray(8)
        consumerReport = ByteArray(2)
        mouseReport = ByteArray(4)
    }

    internal fun reportReply(label: String, reply: () -> Unit) {
        try {
            reply()
        } catch (_: SecurityException) {
            permissionError()
        } catch (failure: RuntimeException) {
            record("$label reply failed: ${safeError(failure)}", true)
        }
    }

    /** Runs [block] with a sender bound to the current host, generation and epoch. */
    internal suspend fun withCommandHost(block: suspend (suspend (HidReport) -> Boolean) -> Unit) {
        val commandHost = host?.takeIf { it.address == session.connectedAddress }
            ?: throw IllegalStateException("Connect Bluetooth to a TV first.")
        val commandGeneration = generation
        val epoch = commandEpoch
        block { report -> transmitForCommandHost(report, commandGeneration, epoch, commandHost) }
    }

    internal suspend fun writeReports(reports: List<HidReport>) =
        withCommandHost { host -> writer.write(reports, host) }

    internal fun transmit(report: HidReport): Boolean {
        val device = host ?: return false
        val service = proxy ?: return false
        // Boot protocol carries only the keyboard, as report id 0.
        val id = when {
            !bootProtocol -> report.id
            report.id == 1 -> 0
            else -> return false
        }
        val sent = service.sendReport(device, id, report.payload)
        if (sent) {
            when (report.id) {
                1 -> keyboardReport = report.stateSnapshot()
                2 -> consumerReport = report.stateSnapshot()
                3 -> mouseReport = report.stateSnapshot()
            }
        }
        return sent
    }

    internal fun onMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    internal fun record(text: String, warning: Boolean = false) {
        if (warning) Log.w(TAG, text) else Log.i(TAG, text)
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        log.addLast("$time ${if (warning) "WARN" else "INFO"} $text")
        while (log.size > 200) log.removeFirst()
        mutableDiagnostics.value = HidDiagnostics(
            registrationStatus,
            if (bootProtocol) "BOOT" else "REPORT",
            observedLink,
            session.connectedAddress.maskedAddress(),
            log.toList(),
        )
    }

    internal fun publish(phase: ConnectionPhase, message: String, deviceName: String? = null) {
        mutableState.value = ConnectionState(phase, message, deviceName, TransportKind.BLUETOOTH)
        record("$phase: $message", phase == ConnectionPhase.ERROR)
    }

    internal fun permissionError() {
        registrationStatus = "PERMISSION_REQUIRED"
        publish(ConnectionPhase.PERMISSION_REQUIRED, "Allow Nearby devices for ObleRia, then tap Connect Bluetooth.")
    }

    internal fun maskedAddress(address: String?): String? = address.maskedAddress()

    private fun cancelJobs() {
        listOf(registrationTimeout, recoveryJob, reconnectJob, monitorJob).forEach { it?.cancel() }
        registrationTimeout = null
        recoveryJob = null
        reconnectJob = null
        monitorJob = null
    }

    private fun releaseProxy() {
        val service = proxy ?: return
        proxy = null
        runCatching { service.unregisterApp() }
        runCatching { adapter.closeProfileProxy(BluetoothProfile.HID_DEVICE, service) }
    }

    companion object {
        private const val TAG = "ObleRiaHid"
        private val macAddress = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

        /** The failure's type and message with Bluetooth addresses masked, for the log and export. */
        fun safeError(failure: Throwable): String =
            "${failure.javaClass.simpleName}: " +
                failure.message.orEmpty().replace(macAddress) { it.value.maskedAddress().orEmpty() }

        fun requiredPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        } else {
            emptyArray()
        }

        fun discoverableIntent(): Intent = Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
            .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120)

        fun enableBluetoothIntent(): Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
    }
}
