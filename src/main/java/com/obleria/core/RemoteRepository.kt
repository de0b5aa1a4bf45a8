/*
 * Routes TV remote commands to a Wi-Fi or a Bluetooth transport, choosing by a user preference and
 * each transport's current connection state. Every public command goes through exclusive, so at
 * most one send runs at a time and each returns a Result rather than throwing for expected
 * failures. Pointer movement and clicks use only Bluetooth.
 */
package com.obleria.core

import com.obleria.model.RemoteKey
import com.obleria.model.TransportKind
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

class RemoteRepository(private val wifi: RemoteTransport, private val bluetooth: RemoteTransport) {
    private val mutex = Mutex()
    /**
     * Defaults to WIFI; preferred reads and writes this same flow.
     */
    val preference = MutableStateFlow(TransportKind.WIFI)
    var preferred: TransportKind
        get() = preference.value
        set(value) { preference.value = value }

    /**
     * Order: preferred and connected Bluetooth, then connected Wi-Fi, then connected Bluetooth;
     * with neither connected it returns the preferred kind, so preferred WIFI with both down
     * yields wifi.
     */
    fun active(): RemoteTransport = when {
        preferred == TransportKind.BLUETOOTH && bluetooth.state.value.isConnected -> bluetooth
        wifi.state.value.isConnected -> wifi
        bluetooth.state.value.isConnected -> bluetooth
        preferred == TransportKind.BLUETOOTH -> bluetooth
        else -> wifi
    }

    suspend fun press(key: RemoteKey) = exclusive {
        val transport = active()
        // Needed because active can return a disconnected transport.
        if (!transport.state.value.isConnected) Result.failure(IllegalStateException("Connect a television in Devices first.")) else transport.press(key)
    }

    suspend fun sendText(text: String): Result<Unit> =
        exclusive {
            // A 4097-character text fails here before any transport is called.
            if (text.length > 4096) Result.failure(IllegalArgumentException("Send at most 4096 characters at once.")) else active().sendText(text)
        }

    suspend fun launchApp(uri: String): Result<Unit> = exclusive {
        // Connected Wi-Fi wins even when Bluetooth is preferred.
        if (wifi.state.value.isConnected) wifi.launchApp(uri) else active().launchApp(uri)
    }

    suspend fun movePointer(dx: Int, dy: Int, wheel: Int = 0) = exclusive {
        // Each axis is checked separately, so dx = 128 fails even with dy and wheel at 0.
        if (dx !in -127..127 || dy !in -127..127 || wheel !in -127..127) Result.failure(IllegalArgumentException("Pointer movement must be between -127 and 127 per report.")) else if (!bluetooth.state.value.isConnected) pointerDisconnected() else bluetooth.movePointer(dx, dy, wheel)
    }

    suspend fun clickPointer(secondary: Boolean = false) = exclusive {
        if (!bluetooth.state.value.isConnected) pointerDisconnected() else bluetooth.clickPointer(secondary)
    }

    private fun pointerDisconnected(): Result<Unit> =
        Result.failure(IllegalStateException("Connect Bluetooth to use the TV cursor."))

    // Runs one command at a time; a command arriving while another is sending is rejected, not queued.
    private suspend fun exclusive(operation: suspend () -> Result<Unit>): Result<Unit> {
        if (!mutex.tryLock()) return Result.failure(IllegalStateException("A command is still sending. Wait a moment and try again."))
        return try {
            operation()
        } finally {
            // Runs even if operation throws, so the lock is never left held.
            mutex.unlock()
        }
    }

}
