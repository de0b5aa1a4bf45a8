/*
 * Checks the PC's pairing details and builds a DisplayBridgePairing only through create, throwing
 * IllegalArgumentException with a user-facing message on any bad field.
 */
package com.obleria.phone

import java.util.Locale

internal class DisplayBridgePairing private constructor(
    val address: String,
    internal val pin: ByteArray,
    internal val token: String
) {
    companion object {
        fun create(address: String, fingerprint: String, token: String): DisplayBridgePairing {
            val value = address.trim()
            val octets = value.split('.').map { it.toIntOrNull() }
            require(octets.size == 4 && octets.all { it in 0..255 } && value == octets.joinToString(".")) {
                "Enter the private IPv4 address shown by the PC display bridge."
            }
            // Accepts 10.x.x.x, 172.16–31.x.x and 192.168.x.x; && binds tighter than ||, so each
            // range is one clause.
            val privateAddress = octets[0] == 10 ||
                octets[0] == 172 && octets[1] in 16..31 ||
                octets[0] == 192 && octets[1] == 168
            require(privateAddress) {
                "Enter the private IPv4 address shown by the PC display bridge."
            }

            val pin = fingerprint.filterNot { it == ':' || it.isWhitespace() }
                .lowercase(Locale.ROOT)
            require(pin.matches(Regex("[0-9a-f]{64}"))) {
                "Enter the full SHA-256 fingerprint shown on the PC."
            }
            val session = token.trim().lowercase(Locale.ROOT)
            require(session.matches(Regex("[0-9a-f]{48}"))) {
                "Enter the 48-character session token shown on the PC."
            }

            // Each pair of hex digits becomes one byte, so a fingerprint starting "ab" gives a pin
            // whose first byte is 0xAB.
            return DisplayBridgePairing(
                address = value,
                pin = ByteArray(32) { pin.substring(it * 2, it * 2 + 2).toInt(16).toByte() },
                token = session
            )
        }
    }
}
