/*
 * Runs one press on a remote key: unless disabled, it optionally gives haptic feedback, sends the
 * key in a child coroutine and waits for release, ending that coroutine however the press ends.
 */
package com.obleria.phone

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.obleria.model.RemoteKey

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun PressGestureScope.handleTapPress(offset: Offset, enabled: Boolean, haptics: Boolean, feedback: HapticFeedback, vm: RemoteViewModel, key: RemoteKey) {
    if (!enabled) return
    coroutineScope {
        if (haptics) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
        // Sends the key once; repeatable keys keep repeating while the press is held.
        val repeat = launch {
            if (!vm.key(key)) return@launch
            if (!key.repeatable) return@launch
            delay(430)
            // Repeats every 115 ms after a 430 ms hold; a false result from vm.key stops it.
            while (isActive && vm.key(key)) delay(115)
        }
        // The finally block cancels and joins the repeat job, so no key is sent after release or
        // cancellation.
        try { tryAwaitRelease() } finally { repeat.cancelAndJoin() }
    }
}
