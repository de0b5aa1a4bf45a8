/*
 * Turns a drag offset into a directional remote key, or null when both axes stay below the
 * threshold.
 */
package com.obleria.core

import com.obleria.model.RemoteKey
import kotlin.math.abs
import kotlin.math.max

object GestureNavigation {
    fun direction(dx: Float, dy: Float, threshold: Float): RemoteKey? {
        require(threshold > 0f)
        if (max(abs(dx), abs(dy)) < threshold) return null
        // Ties go to the horizontal axis, so dx=-30, dy=30 gives LEFT; with threshold 20, dx=15,
        // dy=-15 gives null.
        return if (abs(dx) >= abs(dy)) {
            if (dx > 0f) RemoteKey.RIGHT else RemoteKey.LEFT
        } else {
            if (dy > 0f) RemoteKey.DOWN else RemoteKey.UP
        }
    }
}
