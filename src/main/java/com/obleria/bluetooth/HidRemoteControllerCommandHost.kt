/*
 * Sends a report only while the generation, epoch, host and connected address captured when the
 * command began still match. Otherwise it throws IOException, which cancels the rest of the input
 * sequence.
 */
package com.obleria.bluetooth

import android.bluetooth.BluetoothDevice
import java.io.IOException

internal suspend fun HidRemoteController.transmitForCommandHost(
    report: HidReport,
    commandGeneration: Long,
    epoch: Long,
    commandHost: BluetoothDevice,
): Boolean {
    if (
        generation != commandGeneration ||
        commandEpoch != epoch ||
        host != commandHost ||
        session.connectedAddress != commandHost.address
    ) {
        throw IOException("Bluetooth connection changed; input sequence cancelled.")
    }
    return transmit(report)
}
