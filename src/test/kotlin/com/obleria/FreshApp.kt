package com.obleria

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.obleria.phone.BluetoothRemoteSession
import com.obleria.stubs.ShadowBluetoothHidDevice
import org.junit.rules.ExternalResource

/**
 * Gives each test its own app: androidx keeps its view-model factory, and BluetoothRemoteSession
 * its session, in static fields that would otherwise hold the first test's Application. Also
 * resets the HID stand-in, which Robolectric does not reset between tests.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        for ((type, field) in listOf(BluetoothRemoteSession::class.java to "instance", AndroidViewModelFactory::class.java to "_instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        ShadowBluetoothHidDevice.install()
    }
}
