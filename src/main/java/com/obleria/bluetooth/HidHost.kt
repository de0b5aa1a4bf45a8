package com.obleria.bluetooth

/**
 * A paired Bluetooth device the phone can connect to as a HID host (the TV).
 */
data class HidHost(val name: String, val address: String)
