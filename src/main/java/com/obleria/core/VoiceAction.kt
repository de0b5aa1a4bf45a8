package com.obleria.core

import com.obleria.model.AppShortcut
import com.obleria.model.RemoteKey

/** Actions ObleRia can perform from a command phrase. */
sealed interface VoiceAction {
    /**
     * Key presses one remote key; App launches a favorite shortcut.
     */
    data class Key(val key: RemoteKey) : VoiceAction
    data class App(val shortcut: AppShortcut) : VoiceAction
}
