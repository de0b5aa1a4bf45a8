/*
 * Fetches the companion app list and parses the JSON "apps" array into name-to-package pairs
 * stored in the given state.
 */
package com.obleria.phone

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadCompanionApps(
    vm: RemoteViewModel,
    apps: MutableState<List<Pair<String, String>>>,
) {
    val applications = vm.companion.request("/v1/apps")
    applications.onSuccess { body ->
        runCatching {
            val array = JSONObject(body).getJSONArray("apps")
            // The state is assigned only after every item parses, so a malformed entry leaves the
            // previous list in place.
            apps.value = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                item.getString("name") to item.getString("packageName")
            }
        }.onFailure { vm.message("Companion app list format could not be read.") }
    }
    // Only a failed request reaches this point; a parse failure has already shown its own format
    // message.
    applications.exceptionOrNull()?.let { vm.message(it.message ?: "Connect companion in Devices first.") }
}
