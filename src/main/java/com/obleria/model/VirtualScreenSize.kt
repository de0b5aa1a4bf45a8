package com.obleria.model

/**
 * Fixed advertised display sizes in inches; [FULL] uses the full screen.
 */
enum class VirtualScreenSize(val inches: Int?) {
    /**
     * FULL has no inch count, so its value is "full" instead of a number.
     */
    FULL(null),
    INCH_65(65),
    INCH_55(55),
    INCH_50(50),
    INCH_43(43),
    INCH_40(40);

    /** Identifier used in [command]. */
    val value: String get() = inches?.toString() ?: "full"
    val label: String get() = inches?.let { "$it inches" } ?: "Full screen"
    /**
     * For example, INCH_55 gives screen:size:55.
     */
    val command: String get() = "screen:size:$value"

    companion object {
        /**
         * Both lookups return null when nothing matches.
         */
        fun fromValue(value: String): VirtualScreenSize? = entries.firstOrNull { it.value == value }

        fun fromCommand(command: String): VirtualScreenSize? =
            entries.firstOrNull { it.command == command }
    }
}
