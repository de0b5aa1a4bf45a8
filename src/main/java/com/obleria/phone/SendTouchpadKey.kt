/*
 * Sends the key once through the view model; the Boolean outcome goes unused.
 */
package com.obleria.phone

import com.obleria.model.RemoteKey

internal suspend fun sendTouchpadKey(vm: RemoteViewModel, key: RemoteKey) { vm.key(key) }
