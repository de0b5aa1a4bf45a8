/*
 * Holds every setting that PhonePreferences persists as one immutable value.
 */
package com.obleria.phone

import com.obleria.model.RemoteKey
import com.obleria.model.TransportKind

/**
 * These defaults match the fallbacks PhonePreferences uses for absent keys, so both must change
 * together.
 */
data class PhoneSettings(
    val awake: Boolean = true,
    val haptics: Boolean = true,
    val layout: String = "Comfort",
    val sensitivity: Float = 48f,
    val lastHost: String = "",
    val lastPort: Int = 6466,
    val favorites: List<RemoteKey> = listOf(RemoteKey.HOME, RemoteKey.BACK, RemoteKey.MUTE, RemoteKey.SETTINGS),
    val gestures: Boolean = false,

    val moreControlsOrder: List<RemoteKey> = MoreControlsOrder.defaults,
    val preferredTransport: TransportKind = TransportKind.BLUETOOTH,
    val pointerSpeed: Float = 1.2f

)
