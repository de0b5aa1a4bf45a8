package com.obleria.phone

import com.obleria.model.TvShortcut

/**
 * Equality compares the shortcut, the available flag and the direct flag.
 */
data class TvShortcutStatus(
    val shortcut: TvShortcut,
    val available: Boolean,
    val direct: Boolean
) {
    /** Why the connected companion can't open this shortcut; it follows from the fields above. */
    val explanation: String? = if (available) null else "This TV's companion can't open ${shortcut.label} directly."
}
