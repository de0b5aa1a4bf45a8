/*
 * Pairs a HID report id with its bytes; release zeroes a same-size copy, and snapshots of id 3
 * keep only the first byte.
 */
package com.obleria.bluetooth

data class HidReport(val id: Int, val payload: ByteArray) {
    fun released() = HidReport(id, ByteArray(payload.size))

    internal fun stateSnapshot(): ByteArray = if (id == 3) {
        byteArrayOf(payload[0], 0, 0, 0)
    } else {
        payload.copyOf()
    }
}
