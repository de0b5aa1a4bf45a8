/*
 * Asks the companion channel to launch the given package and reports the result as a message.
 */
package com.obleria.phone

import org.json.JSONObject

internal suspend fun launchCompanionApp(vm: RemoteViewModel, packageName: String, name: String) {
    vm.companion.request("/v1/command", JSONObject().put("command", "LAUNCH_APP").put("packageName", packageName))
        .onSuccess {
            // Cleared on success, because the companion session ends once the app opens.
            vm.companionInfo.value = null
            vm.message("TV accepted launch of $name. Companion session ends as the app opens.")
        }
        .onFailure { vm.message(it.message ?: "App launch failed.") }
}
