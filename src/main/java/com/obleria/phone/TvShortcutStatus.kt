package com.obleria.phone

import com.obleria.model.TvShortcut

/**
 * Equality compares the shortcut, the available flag and the direct flag.
 */
data class TvShortcutStatus(
    val shortcut: TvShortcut,
    val available: Boolean,
    val direct: Boolean
)
