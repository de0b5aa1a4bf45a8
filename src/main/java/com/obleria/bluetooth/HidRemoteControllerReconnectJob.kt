/*
 * Retries the HID link to the selected bonded device over six timed passes, stopping as soon as a
 * connection appears or the session changes. Each pass reconciles state first, then may ask the
 * profile proxy to connect and publishes the resulting phase. If every pass fails, it marks
 * reconnection exhausted, disconnects the device and publishes DISCONNECTED.
 */
package com.obleria.bluetooth

import android.os.SystemClock
import com.obleria.model.ConnectionPhase
import kotlinx.coroutines.delay

internal suspend fun HidRemoteController.runReconnectJob(immediate: Boolean, currentGeneration: Long) {
    // The waits add up to 72 s, or 70 s when immediate, because only the first wait drops from 2 s
    // to 0.
    val delays = listOf(
        if (immediate) 0L else 2_000L,
        5_000L,
        10_000L,
        15_000L,
        20_000L,
        20_000L,
    )
    for (delayMs in delays) {
        delay(delayMs)
        // Rechecked after every wait because the session may have been replaced, or bond repair
        // flagged, while this coroutine was suspended.
        if (
            currentGeneration != generation ||
            !session.active ||
            !session.registered ||
            !session.reconnectEnabled ||
            session.bondRepairRequired
        ) {
            return
        }
        try {
            val device = bondedDevice(session.selectedAddress)
            if (device == null) {
                reconnectExhausted = true
                record("Reconnect target no longer bonded", warning = true)
                publish(
                    ConnectionPhase.PAIRING,
                    "The previous TV is no longer paired. Add the phone from TV Bluetooth accessories.",
                )
                return
            }
            reconcileConnection()
            if (session.connectedAddress != null) return
            val now = SystemClock.elapsedRealtime()
            // A zero timestamp means no request has been made yet. Otherwise a pass 5 000 ms after
            // the last request gives 5 000 < 10 000, so it is skipped and that request is left to
            // complete.
            if (
                session.connectableAddress != null &&
                (lastConnectRequestAt == 0L || now - lastConnectRequestAt >= 10_000L)
            ) {
                val requested = proxy?.connect(device) == true
                lastConnectRequestAt = now
                record("connect request ${maskedAddress(device.address)} accepted=$requested")
                publish(
                    if (requested) ConnectionPhase.CONNECTING else ConnectionPhase.RECONNECTING,
                    if (requested) {
                        "HID connection requested; waiting for the TV's HID channel…"
                    } else {
                        "Android did not accept the HID connection request. Retrying during this session…"
                    },
                    device.name,
                )
            }
        } catch (_: SecurityException) {
            permissionError()
            return
        } catch (e: RuntimeException) {
            record("HID reconnect failed: ${HidRemoteController.safeError(e)}", warning = true)
        }
    }
    // Only the generation that owns this job reports exhaustion, and runCatching lets the final
    // DISCONNECTED publish happen even if the disconnect call throws.
    if (currentGeneration == generation && session.connectedAddress == null) {
        reconnectExhausted = true
        runCatching {
            val device = bondedDevice(session.selectedAddress)
            if (device != null) proxy?.disconnect(device)
        }
        record("HID connection timed out; pairing alone does not establish the HID profile", warning = true)
        publish(
            ConnectionPhase.DISCONNECTED,
            "HID did not connect. Keep TV Bluetooth accessories open, select the TV to retry, or remove the old phone pairing and pair again while HID is ready.",
        )
    }
}
