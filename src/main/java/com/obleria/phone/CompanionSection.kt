/*
 * Switches on the view model's companion info. While it is null, a code field and a button hand
 * the typed host and code to pairCompanion. Once it is set, the TV's apps load into a local list
 * and each app shows as a launch button. The first load and Refresh both write the app list into
 * the same state holder.
 */
package com.obleria.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * The Devices entry for the TV companion: pairs its secure session at [host] (the TV address typed
 * for Wi-Fi), then lists the TV's apps to launch.
 */
@Composable
fun CompanionSection(vm: RemoteViewModel, host: String) {
    val info by vm.companionInfo.collectAsStateWithLifecycle()
    // The holder itself is passed, so loadCompanionApps can replace the (name, package) list. It
    // starts empty, so no app buttons show before the first load.
    val apps = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (info == null) {
            // Remembered inside this branch, so the code clears once pairing succeeds.
            var code by remember { mutableStateOf("") }
            Text(
                "Enter the TV address above and the code the companion shows.",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.trim().take(12) },
                label = { Text("Companion code") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Button(
                onClick = { vm.pairCompanion(host, code) },
                enabled = host.isNotBlank() && code.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Pair companion") }
        } else {
            // Keyed on Unit, so the load runs each time this branch enters composition, such as
            // right after pairing.
            LaunchedEffect(Unit) { loadCompanionApps(vm, apps) }
            Text(
                "Secure session active. Opening TV settings or an app ends it.",
                style = MaterialTheme.typography.bodySmall,
            )
            apps.value.forEach { (name, packageName) ->
                OutlinedButton(
                    onClick = { vm.viewModelScope.launch { launchCompanionApp(vm, packageName, name) } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(name) }
            }
            TextButton(onClick = { vm.viewModelScope.launch { loadCompanionApps(vm, apps) } }) { Text("Refresh TV apps") }
        }
    }
}
