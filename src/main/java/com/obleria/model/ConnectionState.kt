/*
 * Snapshot of a connection; the defaults describe an idle Wi-Fi link.
 */
package com.obleria.model

data class ConnectionState(
    val phase: ConnectionPhase = ConnectionPhase.IDLE,
    val message: String = "Not connected",
    val deviceName: String? = null,
    val transport: TransportKind = TransportKind.WIFI,
) {
    /**
     * True only for CONNECTED; RECONNECTING counts as not connected.
     */
    val isConnected: Boolean get() = phase == ConnectionPhase.CONNECTED
}
