package com.obleria.model

/**
 * A remote-video color "look".
 *
 * A preset is defined in a colour-neutral way and combines two parts:
 *  - [tintRgb] with [opacity] gives a translucent tint, drawn as an overlay
 *    when [canOverlay] is true, and
 *  - [contrast] and [saturation] give the colour grading.
 */
enum class VideoPreset(
    val label: String,
    val tintRgb: Int,
    val opacity: Float,
    val contrast: Float = 1f,
    val saturation: Float = 1f,
    /** When true, the preset is never drawn as an overlay (see [canOverlay]). */
    val previewOnly: Boolean = false
) {
    /**
     * OFF has zero opacity and neutral grading, so previewRgb returns the input colour unchanged.
     */
    OFF("Original", 0, 0f),
    ROSE("Rose", 0xFF5793, 0.14f),
    YELLOW("Yellow", 0xFFE56A, 0.12f),
    BLUE("Blue", 0x5197FF, 0.12f),
    GREEN("Green", 0x54E5A4, 0.10f),
    GOLDEN("Golden", 0xFFB344, 0.16f),

    /**
     * HDR looks have no tint because opacity is 0. They change only contrast and saturation and
     * are never overlaid.
     */
    HDR(
        "HDR look",
        0xFFFFFF,
        0f,
        contrast = 1.15f,
        saturation = 1.18f,
        previewOnly = true
    ),

    SUPER_HDR(
        "Super HDR look",
        0xFFFFFF,
        0f,
        contrast = 1.30f,
        saturation = 1.32f,
        previewOnly = true
    );

    /**
     * For example, HDR gives VIDEO_HDR, and fromCommand maps that back to HDR.
     */
    val command: String get() = "VIDEO_${name}"

    /** Whether this preset is drawn as a tint overlay. */
    val canOverlay: Boolean get() = this != OFF && !previewOnly

    /**
     * The colour [rgb] becomes after applying this preset's saturation and
     * contrast, then blending in its tint.
     */
    fun previewRgb(rgb: Int): Int {
        // ITU-R Rec. 709 luma coefficients; red, green, and blue are weighted by
        // how eye receives brightness, not by equal one-third shares.
        fun luma(channel: Int): Float {
            val red = ((channel shr 16) and 0xFF) / 255f
            val green = ((channel shr 8) and 0xFF) / 255f
            val blue = (channel and 0xFF) / 255f
            return 0.2126f * red + 0.7152f * green + 0.0722f * blue
        }

        // Index 0, 1 and 2 read red, green and blue through shifts of 16, 8 and 0.
        val graded = IntArray(3)
        val source = luma(rgb)
        for (channelIndex in 0..2) {
            // Saturation scales each channel's distance from luma. At 1 the channel is kept, at 0
            // it becomes grey, and above 1 it may leave [0,1].
            val pixel = source + (
                (
                    (
                        (rgb shr (16 - 8 * channelIndex)) and 0xFF
                        ) / 255f - source
                ) * saturation
                )
            // Contrast stretches around mid-grey 0.5 and then clamps. For example, 0.8 at 1.30
            // becomes 0.89.
            val contrasted = ((pixel - 0.5f) * contrast + 0.5f).coerceIn(0f, 1f)
            val tintChannel = (tintRgb shr (16 - 8 * channelIndex)) and 0xFF
            // Blends linearly toward the tint and adds 0.5 before truncating to round. For
            // example, ROSE on a zero red channel gives 0.14*255+0.5, which truncates to 36.
            graded[channelIndex] = (
                (
                    contrasted * (1f - opacity) + (tintChannel / 255f) * opacity
                    ) * 255f + 0.5f
                ).toInt().coerceIn(0, 255)
        }
        return (graded[0] shl 16) or (graded[1] shl 8) or graded[2]
    }

    companion object {
        const val MAX_OVERLAY_OPACITY = 0.25f

        /** Every trial expires after ten minutes. */
        const val TRIAL_DURATION_MS = 10 * 60_000L

        /**
         * Returns null for an unknown command.
         */
        fun fromCommand(command: String): VideoPreset? = entries.firstOrNull { it.command == command }
    }
}
