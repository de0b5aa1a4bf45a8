/*
 * Handles Android HID device callbacks for one registration generation and turns each into
 * controller state changes or replies. Each callback checks valid() first, so events from an old
 * generation, an inactive session or a closed controller are dropped. A successful registration
 * cancels the timeout and recovery jobs, starts monitoring and reconciles any connected host.
 * Report requests are answered from the controller's stored keyboard, consumer, mouse and LED
 * reports, chosen by report ID and protocol mode. Protocol switches, LED writes and virtual cable
 * unplugs update shared controller fields.
 */
package com.obleria.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import com.obleria.model.ConnectionPhase

internal class HidDeviceCallback(
    private val currentGeneration: Long,
    private val controller: HidRemoteController,
) : BluetoothHidDevice.Callback() {
    /**
     * Registration state is not part of this check, so it passes both before and after
     * registration.
     */
    private fun valid(): Boolean =
        currentGeneration == controller.generation && controller.session.active && !controller.closed

    override fun onAppStatusChanged(pluggedDevice: BluetoothDevice?, registered: Boolean) {
        if (!valid()) return
        if (!registered) {
            controller.registrationFailure(
                "Android unregistered HID. Keep the Bluetooth session active; retry if automatic " +
                    "recovery fails.",
            )
            return
        }
        // Timeout and recovery are cancelled first, so neither can report a failure for a
        // registration that has just succeeded.
        controller.registrationTimeout?.cancel()
        controller.recoveryJob?.cancel()
        controller.session.registration(true)
        controller.mutableRegistered.value = true
        controller.registrationStatus = "REGISTERED"
        controller.startMonitor(currentGeneration)
        try {
            val currentVirtualCable = pluggedDevice?.address.maskedAddress()
                ?: "none"
            controller.record(
                "onAppStatusChanged registered=true; virtual cable=$currentVirtualCable",
            )
            controller.refreshBondedHosts()
            // Validity and registration are checked again after the bonded-host refresh, so
            // nothing below runs for a generation or session that no longer qualifies.
            if (!valid() || !controller.session.registered) return
            if (controller.session.connectedAddress != null) controller.promoteConnected()
            controller.reconcileConnection(pluggedDevice)
            // With no connected host, missing pairing keys give an ERROR and otherwise pairing
            // guidance is shown unless a connection is in progress. A reconnect is scheduled in
            // every one of these no-host cases.
            if (controller.session.connectedAddress == null) {
                if (controller.session.bondRepairRequired) {
                    controller.publish(
                        ConnectionPhase.ERROR,
                        "Android reports missing TV pairing keys. Automatic retries are paused. Forget " +
                            "this phone on the TV and forget the TV in this phone's Bluetooth settings, " +
                            "then pair again while HID is ready. If already repaired, select the paired " +
                            "TV to retry.",
                    )
                } else if (controller.session.selectedLink != HidSessionState.Link.CONNECTING) {
                    controller.publish(
                        ConnectionPhase.PAIRING,
                        "HID keyboard ready. Add this phone from TV Bluetooth accessories, or select " +
                            "an already paired TV.",
                    )
                }
                controller.scheduleReconnect(true)
            }
        } catch (_: SecurityException) {
            // A missing Bluetooth permission becomes the permission error, while other runtime
            // failures are only logged and registration stays in place.
            controller.permissionError()
        } catch (failure: RuntimeException) {
            controller.record(
                "Post-registration query failed: ${HidRemoteController.safeError(failure)}",
                true,
            )
        }
    }

    override fun onConnectionStateChanged(device: BluetoothDevice, connectionState: Int) {
        if (!valid()) return
        try {
            controller.observeConnection(device, connectionState, "callback")
        } catch (_: SecurityException) {
            controller.permissionError()
        } catch (failure: RuntimeException) {
            controller.record("Connection callback failed: ${HidRemoteController.safeError(failure)}", true)
        }
    }

    override fun onGetReport(device: BluetoothDevice, type: Byte, id: Byte, bufferSize: Int) {
        if (!valid()) return
        controller.reportReply("GET_REPORT") {
            // The keyboard report uses ID 0 in boot protocol and ID 1 in report protocol.
            val idValue = id.toInt() and 0xFF
            // Consumer and mouse reports exist only in report protocol.
            val replyData = when {
                // For example, in report protocol an input request for ID 1 returns keyboardReport
                // and ID 2 returns consumerReport. In boot protocol only ID 0 matches, and IDs 2
                // and 3 fall through to null.
                type == BluetoothHidDevice.REPORT_TYPE_INPUT && idValue == if (controller.bootProtocol) 0 else 1 ->
                    controller.keyboardReport
                type == BluetoothHidDevice.REPORT_TYPE_INPUT && !controller.bootProtocol && idValue == 2 -> controller.consumerReport
                type == BluetoothHidDevice.REPORT_TYPE_INPUT && !controller.bootProtocol && idValue == 3 -> controller.mouseReport
                type == BluetoothHidDevice.REPORT_TYPE_OUTPUT && idValue == if (controller.bootProtocol) 0 else 1 ->
                    byteArrayOf(controller.keyboardLed)
                else -> null
            }
            if (replyData == null) {
                controller.proxy?.reportError(device, BluetoothHidDevice.ERROR_RSP_INVALID_RPT_ID)
            } else if (bufferSize in 1 until replyData.size) {
                controller.proxy?.reportError(device, BluetoothHidDevice.ERROR_RSP_INVALID_PARAM)
            } else {
                controller.proxy?.replyReport(device, type, id, replyData)
            }
        }
    }

    override fun onSetReport(device: BluetoothDevice, type: Byte, id: Byte, data: ByteArray) {
        if (!valid()) return
        controller.reportReply("SET_REPORT") {
            val keyboardId = if (controller.bootProtocol) 0 else 1
            // Only a one-byte output report on the keyboard ID is stored as the LED state. Any
            // other type, ID or length is answered with INVALID_PARAM and leaves keyboardLed
            // unchanged.
            val error = if (
                type == BluetoothHidDevice.REPORT_TYPE_OUTPUT && id.toInt() == keyboardId && data.size == 1
            ) {
                controller.keyboardLed = data[0]
                BluetoothHidDevice.ERROR_RSP_SUCCESS
            } else {
                BluetoothHidDevice.ERROR_RSP_INVALID_PARAM
            }
            controller.proxy?.reportError(device, error)
        }
    }

    override fun onInterruptData(device: BluetoothDevice, reportId: Byte, data: ByteArray) {
        if (!valid()) return
        // LED state can also arrive as interrupt data, and other IDs or lengths are ignored
        // without a reply.
        val keyboardId = if (controller.bootProtocol) 0 else 1
        if (reportId.toInt() == keyboardId && data.size == 1) {
            controller.keyboardLed = data[0]
        }
    }

    override fun onSetProtocol(device: BluetoothDevice, protocol: Byte) {
        if (!valid()) return
        controller.reportReply("SET_PROTOCOL") {
            // Release held reports before and after switching Protocol Mode.
            controller.releaseReports(device)
            controller.commandEpoch += 1
            controller.bootProtocol =
                protocol == BluetoothHidDevice.PROTOCOL_BOOT_MODE
            controller.protocolAddress = device.address
            controller.releaseReports(device)
            controller.record(
                "Protocol=${if (controller.bootProtocol) "BOOT" else "REPORT"} for " +
                    device.address.maskedAddress(),
            )
            // promoteConnected is run again only when the host that switched the mode is the
            // connected one.
            if (controller.session.connectedAddress == device.address) {
                controller.promoteConnected()
            }
        }
    }

    override fun onVirtualCableUnplug(device: BluetoothDevice) {
        if (!valid()) return
        try {
            // The selection is read before forget() changes the session.
            val removedSelectedTv = controller.session.selectedAddress == device.address
            controller.session.forget(device.address)
            // Only unplugging the selected TV clears last_host, turns off reconnect, cancels any
            // pending reconnect and publishes DISCONNECTED. Any other unplug only removes that
            // host from the session.
            if (removedSelectedTv) {
                controller.preferences.edit()
                    .remove("last_host")
                    .putBoolean("reconnect", false)
                    .apply()
                controller.host = null
                controller.reconnectJob?.cancel()
                controller.observedLink = "DISCONNECTED"
                controller.publish(
                    ConnectionPhase.DISCONNECTED,
                    "TV removed the HID association. Add the phone again from TV Bluetooth accessories.",
                )
            }
            controller.record("Virtual cable removed: ${device.address.maskedAddress()}")
        } catch (_: SecurityException) {
            controller.permissionError()
        }
    }
}
