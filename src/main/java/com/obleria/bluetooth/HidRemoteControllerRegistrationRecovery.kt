/*
 * After the given wait, clears the recovery job reference and then starts profile registration
 * again.
 */
package com.obleria.bluetooth

import kotlinx.coroutines.delay

internal suspend fun HidRemoteController.runRegistrationRecovery(wait: Long) {
    delay(wait)
    recoveryJob = null
    beginProfile()
}
