/*
 * Hands the HID_DEVICE profile proxy for one begin attempt, identified by its generation, to the
 * controller and starts app registration. Both callbacks do their work through controller.onMain,
 * so shared controller state is read and written there.
 */
package com.obleria.bluetooth

import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothProfile

internal class BeginProfileListener(
    private val controller: HidRemoteController,
    private val currentGeneration: Long,
) : BluetoothProfile.ServiceListener {
    override fun onServiceConnected(profile: Int, service: BluetoothProfile) {
        controller.onMain {
            // A proxy that arrives for an old generation, an inactive session or a closed
            // controller is closed and dropped, and any error from closing it is swallowed.
            if (currentGeneration != controller.generation || !controller.session.active || controller.closed) {
                runCatching { controller.adapter.closeProfileProxy(
                    BluetoothProfile.HID_DEVICE,
                    service,
                ) }
                return@onMain
            }
            if (profile != BluetoothProfile.HID_DEVICE || service !is BluetoothHidDevice) {
                return@onMain
            }
            controller.proxy = service
            controller.registrationStatus = "REGISTERING"
            controller.record("HID_DEVICE profile attached; requesting registerApp")
            controller.register(service, currentGeneration)
        }
    }

    override fun onServiceDisconnected(profile: Int) {
        controller.onMain {
            // A HID service loss counts as a failure only for the current, still active attempt.
            if (profile == BluetoothProfile.HID_DEVICE &&
                currentGeneration == controller.generation &&
                controller.session.active
            ) {
                controller.registrationFailure("Android's Bluetooth HID service disconnected.")
            }
        }
    }
}
