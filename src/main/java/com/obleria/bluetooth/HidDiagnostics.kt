package com.obleria.bluetooth

/**
 * What the Bluetooth diagnostics show. Addresses are masked; protocol is "REPORT" or "BOOT".
 */
data class HidDiagnostics(
    val registration: String = "IDLE",
    val protocol: String = "REPORT",
    val link: String = "DISCONNECTED",
    val host: String? = null,
    val log: List<String> = emptyList(),
)
