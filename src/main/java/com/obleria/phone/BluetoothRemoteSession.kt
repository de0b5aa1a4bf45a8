/*
 * Keeps one Bluetooth HID remote session per process and ties it to a foreground service through a
 * numeric token. start checks permission, adapter and radio state, then issues a fresh token and
 * starts BluetoothRemoteService. promoted, stop(token), fail and serviceDestroyed act only when
 * given the current token, so a late call for an earlier session does nothing. A host chosen
 * before promotion waits in pendingHost until the session becomes active.
 */
package com.obleria.phone

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.obleria.bluetooth.HidRemoteController
import com.obleria.model.ConnectionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide owner of the Bluetooth HID remote session and its foreground service.
 */
class BluetoothRemoteSession(
    private val context: Context,
    controlForTesting: HidSessionControl? = null,
) {
    val controller = HidRemoteController(context)
    /**
     * Without a test double, the control forwards to controller, so both share one HID state.
     */
    private val control = controlForTesting ?: object : HidSessionControl {
        override val state: StateFlow<ConnectionState> = controller.state
        override fun start() = controller.start()
        override fun connect(address: String) = controller.connect(address)
        override fun stop() = controller.stop()
    }
    /**
     * Non-null from start until stop, fail or serviceDestroyed, so the session counts as held even
     * before promotion.
     */
    private var requestedToken: Long? = null
    private var pendingHost: String? = null
    private var sequence = 0L
    private val mutableActive = MutableStateFlow(false)
    val active: StateFlow<Boolean> = mutableActive.asStateFlow()
    private val mutableError = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = mutableError.asStateFlow()

    /** Connection state of the underlying HID control. */
    internal val connectionState: StateFlow<ConnectionState>
        get() = control.state

    @Synchronized
    internal fun isHeld(): Boolean = requestedToken != null

    @Synchronized
    fun start(): Result<Unit> = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED
        ) error("Allow Nearby devices, then tap Connect Bluetooth.")
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            ?: error("This phone has no Bluetooth radio. Wi-Fi is still available.")
        if (!adapter.isEnabled) error("Turn on Bluetooth, then tap Connect Bluetooth.")
        mutableError.value = null
        // Only the first start of a session issues a token and starts the service; repeated calls
        // before promotion add nothing.
        if (requestedToken == null) {
            // sequence only grows, so each session gets a new token, e.g. 1, then 2 after a stop.
            val token = ++sequence
            pendingHost = null
            requestedToken = token
            val intent = Intent(context, BluetoothRemoteService::class.java)
                .setAction(BluetoothRemoteService.ACTION_START)
                .putExtra(BluetoothRemoteService.EXTRA_TOKEN, token)
            ContextCompat.startForegroundService(context, intent)
        } else if (mutableActive.value) {
            // Session already promoted by the service: restart the HID control directly.
            control.start()
        }
    }.onFailure { error ->
        val message = error.message
            ?: "Android could not start Bluetooth remote mode. Try again with ObleRia open."
        // If a token exists, fail also tears the session down; a check failing before any session
        // only records the message.
        requestedToken?.let { fail(it, message) } ?: run { mutableError.value = message }
    }

    /** Connects to [address], or keeps it pending until the service promotes the session. */
    @Synchronized
    fun connect(address: String): Result<Unit> = start()
        .mapCatching {
            requestedToken
                ?: error("Bluetooth session stopped before host selection.")
            // Before promotion the address is stored, and a later address replaces an earlier one.
            if (mutableActive.value) control.connect(address) else pendingHost = address
        }
        .onFailure { error ->
            requestedToken?.let {
                fail(it, error.message ?: "Bluetooth host selection failed. Tap the paired TV to retry.")
            }
        }

    @Synchronized
    internal fun owns(token: Long): Boolean = requestedToken == token

    @Synchronized
    internal fun promoted(token: Long): Boolean {
        if (!owns(token)) return false
        mutableActive.value = true
        control.start()
        // Rechecked after control.start because the lock is reentrant, so a nested stop or fail on
        // this thread can still clear the token; the result tells the caller whether the session
        // survived.
        if (owns(token)) {
            // pendingHost is cleared as it is read, so each stored host is connected at most once.
            val target = pendingHost.also { pendingHost = null }
            if (target != null) control.connect(target)
        }
        return owns(token)
    }

    @Synchronized
    fun stop() {
        requestedToken = null
        pendingHost = null
        mutableActive.value = false
        control.stop()
        // runCatching keeps a failing stopService from propagating out of stop.
        runCatching { context.stopService(Intent(context, BluetoothRemoteService::class.java)) }
    }

    @Synchronized
    internal fun stop(token: Long): Boolean {
        if (!owns(token)) return false
        stop()
        return true
    }

    @Synchronized
    internal fun fail(token: Long, message: String) {
        if (!owns(token)) return
        // The message is set before stop, and stop leaves error untouched, so it stays visible
        // after the session ends.
        mutableError.value = message
        stop()
    }

    @Synchronized
    internal fun serviceDestroyed(token: Long?) {
        if (token == null || !owns(token)) return
        // Matches stop except that no stopService call is made.
        requestedToken = null
        pendingHost = null
        mutableActive.value = false
        control.stop()
    }

    /** Stops the HID control unless a session is currently held. */
    @Synchronized
    fun uiBackground() {
        if (!isHeld()) control.stop()
    }

    companion object {
        @Volatile
        private var instance: BluetoothRemoteSession? = null
        /**
         * Double-checked locking: the volatile read skips the lock once set, and only the
         * application context is stored.
         */
        fun get(context: Context): BluetoothRemoteSession = instance ?: synchronized(this) {
            instance ?: BluetoothRemoteSession(
                context.applicationContext,
            ).also { instance = it }
        }
    }
}
