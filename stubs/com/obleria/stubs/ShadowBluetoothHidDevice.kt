/*
 * Stand-in for Android's Bluetooth HID device service (android.bluetooth.BluetoothHidDevice) and,
 * on the other side of the link, the TV acting as HID host. Robolectric has no shadow for it;
 * Robolectric's ShadowBluetoothAdapter supplies adapter state, bonded devices and getProfileProxy,
 * which hands out the proxy install() puts there.
 * registerApp answers through the app's callback and executor; connect/disconnect move the
 * connection state through it; the TV reads each report as its registered descriptor defines it
 * and logs it in [received] (key usages, consumer usages, mouse buttons and moves); the TV can
 * connect, disconnect or unplug by itself, ask for and set reports, and switch the protocol mode
 * (boot protocol reads the keyboard alone).
 */
package com.obleria.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppQosSettings
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BluetoothHidDevice::class)
class ShadowBluetoothHidDevice {
    @Implementation
    protected fun registerApp(
        sdp: BluetoothHidDeviceAppSdpSettings,
        inQos: BluetoothHidDeviceAppQosSettings?,
        outQos: BluetoothHidDeviceAppQosSettings?,
        executor: Executor,
        callback: BluetoothHidDevice.Callback,
    ): Boolean {
        // Android's service takes one app at a time.
        if (app != null) return false
        app = callback
        appExecutor = executor
        applications = applications(sdp.descriptors)
        // The next getProfileProxy gets a new proxy, as on Android after this one is closed.
        offerProxy()
        post { it.onAppStatusChanged(plugged, true) }
        return true
    }

    @Implementation
    protected fun unregisterApp(): Boolean {
        val callback = app ?: return false
        // Android drops the app's connections with it and tells the app it is unregistered.
        connections.clear()
        app = null
        appExecutor?.execute { callback.onAppStatusChanged(null, false) }
        return true
    }

    @Implementation
    protected fun getConnectedDevices(): List<BluetoothDevice> =
        connections.filterValues { it == BluetoothProfile.STATE_CONNECTED }.keys.map(adapter()::getRemoteDevice)

    @Implementation
    protected fun getConnectionState(device: BluetoothDevice): Int =
        connections[device.address] ?: BluetoothProfile.STATE_DISCONNECTED

    /** The TV accepts a connection from a registered app to a device it is paired with. */
    @Implementation
    protected fun connect(device: BluetoothDevice): Boolean {
        if (app == null || adapter().bondedDevices.orEmpty().none { it.address == device.address }) return false
        if (getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) {
            change(device, BluetoothProfile.STATE_CONNECTING)
            change(device, BluetoothProfile.STATE_CONNECTED)
        }
        return true
    }

    @Implementation
    protected fun disconnect(device: BluetoothDevice): Boolean {
        if (getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) return false
        change(device, BluetoothProfile.STATE_DISCONNECTED)
        return true
    }

    @Implementation
    protected fun sendReport(device: BluetoothDevice, id: Int, data: ByteArray): Boolean {
        if (app == null || getConnectionState(device) != BluetoothProfile.STATE_CONNECTED) return false
        received += read(device.address, id, data)
        return true
    }

    @Implementation
    protected fun replyReport(device: BluetoothDevice, type: Byte, id: Byte, data: ByteArray): Boolean {
        received += "reply type $type id $id ${data.joinToString(" ") { "%02X".format(it) }}"
        return app != null
    }

    @Implementation
    protected fun reportError(device: BluetoothDevice, error: Byte): Boolean {
        received += "handshake $error"
        return app != null
    }

    companion object {
        private var app: BluetoothHidDevice.Callback? = null
        private var appExecutor: Executor? = null
        private var plugged: BluetoothDevice? = null
        private var applications = emptyMap<Int, Int>()
        private val connections = mutableMapOf<String, Int>()
        private val protocols = mutableMapOf<String, Byte>()

        /** What the TV read, in order. */
        val received = mutableListOf<String>()

        /**
         * Starts the service afresh with no app and no connection, and makes it available to
         * BluetoothAdapter.getProfileProxy. Each test and the start call it first.
         */
        fun install() {
            app = null
            appExecutor = null
            plugged = null
            applications = emptyMap()
            connections.clear()
            protocols.clear()
            received.clear()
            offerProxy()
        }

        private fun offerProxy() {
            val adapter = adapter()
            val proxy = ReflectionHelpers.callConstructor(
                BluetoothHidDevice::class.java,
                ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication()),
                ClassParameter.from(BluetoothAdapter::class.java, adapter),
            )
            Shadow.extract<ShadowBluetoothAdapter>(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, proxy)
        }

        /** The TV connects by itself, as after adding the phone in its Bluetooth accessories. */
        fun hostConnects(address: String) {
            if (app != null) change(adapter().getRemoteDevice(address), BluetoothProfile.STATE_CONNECTED)
        }

        /** The TV drops the connection, as when it goes out of range. */
        fun hostDisconnects(address: String) {
            if (connections[address] == BluetoothProfile.STATE_CONNECTED) {
                change(adapter().getRemoteDevice(address), BluetoothProfile.STATE_DISCONNECTED)
            }
        }

        /** The TV asks for BluetoothHidDevice.PROTOCOL_BOOT_MODE (keyboard only) or REPORT_MODE. */
        fun hostSetsProtocol(address: String, protocol: Byte) {
            protocols[address] = protocol
            val device = adapter().getRemoteDevice(address)
            post { it.onSetProtocol(device, protocol) }
        }

        /** The TV asks for a report (GET_REPORT); the app answers with replyReport or reportError. */
        fun hostGetsReport(address: String, type: Byte, id: Byte, size: Int) {
            val device = adapter().getRemoteDevice(address)
            post { it.onGetReport(device, type, id, size) }
        }

        /** The TV sets a report (SET_REPORT), such as the keyboard LEDs. */
        fun hostSetsReport(address: String, type: Byte, id: Byte, data: ByteArray) {
            val device = adapter().getRemoteDevice(address)
            post { it.onSetReport(device, type, id, data) }
        }

        /** The TV removes the phone from its accessories: the virtual cable goes, then the link. */
        fun hostUnplugs(address: String) {
            val device = adapter().getRemoteDevice(address)
            if (plugged?.address == address) plugged = null
            post { it.onVirtualCableUnplug(device) }
            change(device, BluetoothProfile.STATE_DISCONNECTED)
        }

        private fun adapter() = BluetoothAdapter.getDefaultAdapter()

        private fun change(device: BluetoothDevice, state: Int) {
            connections[device.address] = state
            if (state == BluetoothProfile.STATE_CONNECTED) plugged = device
            post { it.onConnectionStateChanged(device, state) }
        }

        private fun post(event: (BluetoothHidDevice.Callback) -> Unit) {
            val callback = app ?: return
            appExecutor?.execute { event(callback) }
        }

        /** Report id to the application collection (usage page shl 16 or usage), from the short items. */
        private fun applications(descriptor: ByteArray): Map<Int, Int> {
            val ids = mutableMapOf<Int, Int>()
            var page = 0
            var usage = 0
            var application = 0
            var depth = 0
            var i = 0
            while (i < descriptor.size) {
                val prefix = descriptor[i].toInt() and 0xFF
                val size = intArrayOf(0, 1, 2, 4)[prefix and 3]
                var value = 0
                for (b in 0 until size) value = value or ((descriptor[i + 1 + b].toInt() and 0xFF) shl (8 * b))
                when (prefix and 0xFC) {
                    0x04 -> page = value
                    0x08 -> usage = value
                    0xA0 -> if (depth++ == 0) application = (page shl 16) or usage
                    0xC0 -> depth--
                    0x84 -> ids[value] = application
                }
                i += 1 + size
            }
            return ids
        }

        /** Reads a report as the TV does: boot protocol reads only the keyboard without an id. */
        private fun read(address: String, id: Int, data: ByteArray): String {
            val boot = protocols[address] == BluetoothHidDevice.PROTOCOL_BOOT_MODE
            val application = if (boot) (if (id == 0) KEYBOARD else null) else applications[id]
            fun u(index: Int) = data[index].toInt() and 0xFF
            return when (application) {
                KEYBOARD -> (2 until 8).map(::u).filter { it != 0 }
                    .let { keys -> if (keys.isEmpty()) "key release" else "key " + keys.joinToString { "0x%02X".format(it) } }
                CONSUMER -> (u(0) or (u(1) shl 8)).let { if (it == 0) "consumer release" else "consumer 0x%04X".format(it) }
                MOUSE -> "mouse buttons ${u(0) and 7} move ${data[1]},${data[2]} wheel ${data[3]}"
                else -> "ignored report $id"
            }
        }

        private const val KEYBOARD = 0x10006
        private const val CONSUMER = 0xC0001
        private const val MOUSE = 0x10002
    }
}
