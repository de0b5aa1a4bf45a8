package com.obleria.model

/**
 * Each entry pairs a command string with its user-facing label and a short text glyph.
 */
enum class TvShortcut(val command: String, val label: String, val icon: String) {
    ALL("SETTINGS", "All settings", "⚙"),
    WIFI("WIFI_SETTINGS", "Wi-Fi", "◠"),
    BLUETOOTH("BLUETOOTH_SETTINGS", "Bluetooth", "ᛒ"),
    DISPLAY("DISPLAY_SETTINGS", "Picture & display", "▭"),
    SOUND("SOUND_SETTINGS", "Sound", "♪"),
    APPS("APPS_SETTINGS", "Apps", "▦")
}
