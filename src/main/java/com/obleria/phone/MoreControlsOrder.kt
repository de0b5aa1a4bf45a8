package com.obleria.phone

import com.obleria.model.RemoteKey

object MoreControlsOrder {
    val defaults = listOf(
        RemoteKey.PLAY,
        RemoteKey.PAUSE,
        RemoteKey.CHANNEL_DOWN,
        RemoteKey.CHANNEL_UP,
        RemoteKey.SETTINGS,
        RemoteKey.INPUT,
        RemoteKey.POWER
    )

    // Keeps the known keys of the given order once each, then appends any default keys that were missing.
    fun normalize(order: List<RemoteKey>): List<RemoteKey> {
        val safe = order.filter(defaults::contains).distinct()
        // Example: [POWER, PLAY, POWER] becomes [POWER, PLAY, PAUSE, CHANNEL_DOWN, CHANNEL_UP,
        // SETTINGS, INPUT]; an empty list yields the defaults.
        return safe + defaults.filterNot(safe::contains)
    }
}
