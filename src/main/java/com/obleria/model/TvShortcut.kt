package com.obleria.model

/**
 * Each entry pairs a command string with its user-facing label.
 */
enum class TvShortcut(val command: String, val label: String) {
    ALL("SETTINGS", "All settings"),
    WIFI("WIFI_SETTINGS", "Wi-Fi"),
    BLUETOOTH("BLUETOOTH_SETTINGS", "Bluetooth"),
    DISPLAY("DISPLAY_SETTINGS", "Picture & display"),
    SOUND("SOUND_SETTINGS", "Sound"),
    APPS("APPS_SETTINGS", "Apps")
}
