/*
 * Polls HID connection state for one controller generation until that generation is replaced or
 * the session is no longer active and registered. It waits 2 s between checks while unconnected
 * and 5 s once connected; a SecurityException ends polling, while other runtime failures are
 * logged and polling continues.
 */
package com.obleria.bluetooth

import kotlinx.coroutines.delay

internal suspend fun HidRemoteController.runMonitor(currentGeneration: Long) {
    if (currentGeneration != generation || !session.active || !session.registered) return
    delay(if (session.connectedAddress == null) 2_000L else 5_000L)
    while (true) {
        try {
            reconcileConnection()
        } catch (_: SecurityException) {
            permissionError()
            return
        } catch (e: RuntimeException) {
            record("HID state query failed: ${HidRemoteController.safeError(e)}", warning = true)
        }
        if (currentGeneration != generation || !session.active || !session.registered) return
        delay(if (session.connectedAddress == null) 2_000L else 5_000L)
    }
}
