/*
 * Checks the model enums' pure rules: how video presets tint a preview colour, lookups from
 * command and value strings to presets and screen sizes, and the labels given to Android audio
 * device types.
 */
package com.obleria.rules

import android.media.AudioDeviceInfo
import com.obleria.audio.AudioEnvironment
import com.obleria.model.*
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelRulesTest {
    @Test fun presetPreviewAndCommands() {
        // OFF returns the base colour unchanged.
        assertEquals(0x123456, VideoPreset.OFF.previewRgb(0x123456))
        // ROSE on black: 0.14 of each tint channel, rounded: red 36, green 12, blue 21.
        assertEquals(0x240C15, VideoPreset.ROSE.previewRgb(0))
        // Grey 0.8 at contrast 1.30 gives 0.89; white at 1.15 is clamped.
        assertEquals(0xE3E3E3, VideoPreset.SUPER_HDR.previewRgb(0xCCCCCC))
        assertEquals(0xFFFFFF, VideoPreset.HDR.previewRgb(0xFFFFFF))
        assertEquals(VideoPreset.HDR, VideoPreset.fromCommand("VIDEO_HDR"))
        // Lookup needs the full command string, so a bare preset name gives null.
        assertEquals(null, VideoPreset.fromCommand("HDR"))
    }

    @Test fun screenSizes() {
        assertEquals(VirtualScreenSize.FULL, VirtualScreenSize.fromValue("full"))
        assertEquals(VirtualScreenSize.INCH_55, VirtualScreenSize.fromCommand("screen:size:55"))
        // Only listed sizes match: 55 and full are known, and 56 gives null.
        assertEquals(null, VirtualScreenSize.fromValue("56"))
    }

    @Test fun audioTypeNames() {
        assertEquals("HDMI ARC", AudioEnvironment.typeName(AudioDeviceInfo.TYPE_HDMI_ARC))
        // An unknown type number falls back to a generic label that carries the number.
        assertEquals("Android type 9999", AudioEnvironment.typeName(9999))
    }
}
