package com.obleria.model

/** A favorite app and the URI used to launch it. */
data class AppShortcut(val name: String, val uri: String)
