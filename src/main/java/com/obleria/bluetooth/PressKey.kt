/*
 * Looks up the key's HID report and writes it, and a key without a mapping throws before anything
 * is sent.
 */
package com.obleria.bluetooth

import com.obleria.model.RemoteKey

suspend fun pressKey(key: RemoteKey, controller: HidRemoteController) {
    val report = HidReports.forKey(key)
        ?: throw UnsupportedOperationException("${key.label} has no verified Bluetooth mapping. Use Wi-Fi.")
    controller.writeReports(listOf(report))
}
