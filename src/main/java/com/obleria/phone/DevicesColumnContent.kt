/*
 * Renders the Wi-Fi connection controls of the phone remote as a single run of Compose widgets,
 * all driven by state passed in from outside. Calling the instance emits, in order: discovery, the
 * list of found TVs, the address field, Connect and Pair, the pairing-code entry, the paired TVs,
 * Disconnect and a details section. Choosing a found or paired TV writes its host and port into
 * the shared ip and port states. Connect and Pair act on the endpoint fixed at construction, and
 * the user's actions are routed to the view model and its wifi member.
 */
package com.obleria.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obleria.model.ConnectionState
import com.obleria.model.TvDevice
import com.obleria.network.RemoteDetails
import java.util.Locale

/**
 * The endpoint is read once per instance, so edits to the address field do not change which TV
 * Connect or Pair targets here.
 */
internal class DevicesColumnContent(
    private val vm: RemoteViewModel,
    private val ip: MutableState<String>,
    private val code: MutableState<String>,
    private val busy: State<Boolean>,
    private val wifi: State<ConnectionState>,
    private val discovery: State<String>,
    private val devices: State<List<TvDevice>>,
    private val port: MutableState<String>,
    private val endpoint: TvDevice?,
    private val pairing: State<Boolean>,
    private val details: State<RemoteDetails>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(
            text = "Connect independently over the same Wi-Fi. No TV companion is required.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Discovery cannot be restarted while an operation is busy.
        Button(
            onClick = vm.wifi::startDiscovery,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text("Find TVs")
        }
        Text(
            text = wifi.value.message,
            style = MaterialTheme.typography.bodySmall,
        )
        // A blank discovery message adds no row at all, rather than an empty line.
        if (discovery.value.isNotBlank()) {
            Text(
                text = discovery.value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Choosing a discovered TV fills in its address and port.
        for (device in devices.value) {
            // This only fills in the fields and does not connect, unlike the paired-device entries
            // further down.
            OutlinedButton(
                onClick = {
                    ip.value = device.host
                    port.value = device.port.toString()
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(text = device.name)
            }
        }
        OutlinedTextField(
            value = ip.value,
            onValueChange = { value: String -> ip.value = value },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("TV IP address") },
            singleLine = true,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Connect and Pair share the same enablement: a non-null endpoint and no busy
            // operation.
            Button(
                onClick = {
                    if (endpoint != null) {
                        vm.connect(endpoint)
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = endpoint != null && !busy.value,
            ) {
                Text("Connect")
            }
            OutlinedButton(
                onClick = {
                    if (endpoint != null) {
                        vm.pair(endpoint)
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = endpoint != null && !busy.value,
            ) {
                Text("Pair")
            }
        }
        if (busy.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        if (pairing.value) {
            // For example, typing "a1-b2c3d" is uppercased to "A1-B2C3D", filtered to "A1B2C3D"
            // and cut to "A1B2C3".
            OutlinedTextField(
                value = code.value,
                onValueChange = { rawCode: String ->
                    // Pairing codes are up to six hexadecimal digits.
                    val upperCode = rawCode.uppercase(Locale.ROOT).filter { it in "0123456789ABCDEF" }
                    code.value = upperCode.take(6)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Pairing code") },
                singleLine = true,
            )
            // Only a code of exactly six characters can be submitted, because shorter input leaves
            // the button disabled.
            Button(
                onClick = { vm.finishPairing(code.value) },
                enabled = code.value.length == 6 && !busy.value,
            ) {
                Text("Finish pairing")
            }
        }
        // The paired list is fetched from the wifi member on each composition, and tapping a name
        // fills the fields and connects in one step.
        for (device in vm.wifi.pairedDevices()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(
                    onClick = {
                        ip.value = device.host
                        port.value = device.port.toString()
                        vm.connect(device)
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(text = device.name)
                }
                // Forgetting removes the stored pairing credentials and then posts a confirmation
                // through the view model.
                TextButton(
                    onClick = {
                        vm.wifi.forget(device)
                        vm.message("Pairing credentials for ${device.name} removed.")
                    },
                ) {
                    Text("Forget")
                }
            }
        }
        // Discovery is stopped before disconnecting, and this button stays enabled even while
        // busy.
        TextButton(
            onClick = {
                vm.wifi.stopDiscovery()
                vm.wifi.disconnect()
            },
        ) {
            Text("Disconnect")
        }
        // The port, connection state and remote details are shown inside a collapsible section.
        DisclosureSection("Wi-Fi details") {
            ConnectionDetailsSection(port, wifi, details)
        }
    }
}
