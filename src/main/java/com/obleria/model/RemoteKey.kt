/*
 * Maps each remote button to its Android key code, a display label and whether holding it should
 * repeat.
 */
package com.obleria.model

import android.view.KeyEvent

/**
 * Key codes come from the KeyEvent constants. Repeatable defaults to false and is set true only
 * for the directional, volume, channel, rewind, fast-forward and delete keys.
 */
enum class RemoteKey(
    val androidKeyCode: Int,
    val label: String,
    val repeatable: Boolean = false,
) {
    UP(KeyEvent.KEYCODE_DPAD_UP, "Up", true),
    DOWN(KeyEvent.KEYCODE_DPAD_DOWN, "Down", true),
    LEFT(KeyEvent.KEYCODE_DPAD_LEFT, "Left", true),
    RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT, "Right", true),
    /**
     * OK sends the D-pad center code, which is separate from the ENTER key.
     */
    OK(KeyEvent.KEYCODE_DPAD_CENTER, "OK"),
    HOME(KeyEvent.KEYCODE_HOME, "Home"),
    BACK(KeyEvent.KEYCODE_BACK, "Back"),
    VOLUME_UP(KeyEvent.KEYCODE_VOLUME_UP, "Volume +", true),
    VOLUME_DOWN(KeyEvent.KEYCODE_VOLUME_DOWN, "Volume −", true),
    MUTE(KeyEvent.KEYCODE_VOLUME_MUTE, "Mute"),
    POWER(KeyEvent.KEYCODE_POWER, "Power"),
    CHANNEL_UP(KeyEvent.KEYCODE_CHANNEL_UP, "Channel +", true),
    CHANNEL_DOWN(KeyEvent.KEYCODE_CHANNEL_DOWN, "Channel −", true),
    /**
     * PLAY and PAUSE are separate from the PLAY_PAUSE toggle, and voice commands map to these two.
     */
    PLAY(KeyEvent.KEYCODE_MEDIA_PLAY, "Play"),
    PAUSE(KeyEvent.KEYCODE_MEDIA_PAUSE, "Pause"),
    PLAY_PAUSE(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "Play / pause"),
    PREVIOUS(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "Previous"),
    NEXT(KeyEvent.KEYCODE_MEDIA_NEXT, "Next"),
    REWIND(KeyEvent.KEYCODE_MEDIA_REWIND, "Rewind", true),
    FAST_FORWARD(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "Fast forward", true),
    SETTINGS(KeyEvent.KEYCODE_SETTINGS, "Settings"),
    INPUT(KeyEvent.KEYCODE_TV_INPUT, "Input"),
    SEARCH(KeyEvent.KEYCODE_SEARCH, "Search"),
    /**
     * KEYCODE_DEL is the backspace key.
     */
    DELETE(KeyEvent.KEYCODE_DEL, "Delete", true),
    ENTER(KeyEvent.KEYCODE_ENTER, "Enter");
}
