/*
 * Waits 15 seconds, then reports a registration failure unless a newer generation started or the
 * session registered.
 */
package com.obleria.bluetooth

import kotlinx.coroutines.delay

internal suspend fun beginProfileTimeout(
    currentGeneration: Long,
    controller: HidRemoteController,
) {
    delay(15_000)
    if (currentGeneration == controller.generation && !controller.session.registered) {
        controller.registrationFailure(
            "HID registration timed out; no successful registration callback arrived.",
        )
    }
}
