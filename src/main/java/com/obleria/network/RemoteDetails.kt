/*
 * Holds the TV's reported identity, volume, power and foreground-app state plus the negotiated
 * feature bitmask; key, text and app-link support are each read as one bit of that mask.
 */
package com.obleria.network

data class RemoteDetails(
    val manufacturer: String = "",
    val model: String = "",
    val serviceVersion: String = "",
    val volume: Int? = null,
    val volumeMax: Int? = null,
    val muted: Boolean? = null,
    val activeApp: String? = null,
    val powered: Boolean? = null,
    val features: Int = 0,
    val imeReady: Boolean = false,
) {
    val supportsKeys: Boolean get() = features and 2 != 0
    val supportsText: Boolean get() = features and 4 != 0
    val supportsAppLinks: Boolean get() = features and 512 != 0
}
