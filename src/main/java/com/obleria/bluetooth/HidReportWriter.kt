/*
 * Serializes HID report sends behind one mutex. Pointer moves throw an error if another send holds
 * the lock, while key sequences wait for it. In write, each key report is sent and held for 55 ms,
 * then its released form is sent outside cancellation, and 12 ms pass before the next report.
 */
package com.obleria.bluetooth

import java.io.IOException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class HidReportWriter {
    private val mutex = Mutex()

    suspend fun writeMotion(report: HidReport, send: suspend (HidReport) -> Boolean) {
        // Only report id 3 with a four-byte payload whose first byte is zero passes; anything else
        // throws IllegalArgumentException before the lock is touched.
        require(report.id == 3 && report.payload.size == 4 && report.payload[0].toInt() == 0)
        // tryLock fails at once instead of queuing, so a move during a key sequence throws
        // IllegalStateException.
        check(mutex.tryLock()) { "Another Bluetooth command is still sending." }
        try {
            if (!send(report)) throw IOException("Bluetooth rejected pointer movement. Reconnect and try again.")
        } finally {
            mutex.unlock()
        }
    }

    suspend fun write(reports: List<HidReport>, send: suspend (HidReport) -> Boolean) = mutex.withLock {
        reports.forEach { report ->
            try {
                if (!send(report)) throw IOException("Bluetooth rejected the key press. Reconnect and try again.")
                delay(55)
            } catch (failure: Throwable) {
                // The key release is sent even under cancellation so that no key stays held.
                val release = withContext(NonCancellable) {
                    runCatching {
                        if (!send(report.released())) IOException(
                            "Bluetooth rejected key release. Disconnect to clear any held key.",
                        ) else null
                    }.getOrElse { it }
                }
                // A release error is attached to the original failure, so the caller sees the
                // first cause.
                release?.let(failure::addSuppressed)
                throw failure
            }
            val releaseFailure = withContext(NonCancellable) {
                runCatching {
                    if (!send(report.released())) IOException(
                        "Bluetooth rejected key release. Disconnect to clear any held key.",
                    ) else null
                }.getOrElse { it }
            }
            if (releaseFailure != null) throw releaseFailure
            delay(12)
        }
    }
}
