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
    /** The companion's own reason why the shortcut can't open; kept out of equality. */
    var explanation: String? = null
        internal set
}
