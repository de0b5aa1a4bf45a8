package com.obleria.core

import com.obleria.model.FavoriteApps
import com.obleria.model.RemoteKey

object VoiceCommands {
    /**
     * Converts a recognized phrase to a key press or a favorite app launch, or null when the
     * phrase matches neither.
     */
    fun parse(spoken: String): VoiceAction? {
        // One trailing '.', '!' or '?' is dropped after trimming, so "Play!" becomes "play".
        val command = spoken.lowercase().trim().replace(Regex("[.!?]$"), "")
        // Fixed key phrases are checked first and win over app names.
        command.toRemoteKey()?.let { return VoiceAction.Key(it) }
        // Needs an exact match, e.g. "open prime video".
        return FavoriteApps.defaults.firstOrNull { command == "open ${it.name.lowercase()}" }?.let(VoiceAction::App)
    }

    private fun String.toRemoteKey(): RemoteKey? = when (this) {
        "play" -> RemoteKey.PLAY
        "pause" -> RemoteKey.PAUSE
        "mute" -> RemoteKey.MUTE
        "open settings" -> RemoteKey.SETTINGS
        "back", "go back" -> RemoteKey.BACK
        "home", "go home" -> RemoteKey.HOME
        "volume up", "turn volume up" -> RemoteKey.VOLUME_UP
        "volume down", "turn volume down" -> RemoteKey.VOLUME_DOWN
        else -> null
    }
}
