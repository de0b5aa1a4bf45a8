/*
 * Renders the port field, a fixed note about network and pairing ports, and the TV's manufacturer,
 * model, service version, volume and mute state. The details appear only while Wi-Fi reports
 * connected. The port text lives in caller-owned state, and the details come from read-only State
 * values, so reading them here recomposes the section when they change.
 */
package com.obleria.phone

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.obleria.model.ConnectionState
import com.obleria.network.RemoteDetails

@Composable
internal fun ConnectionDetailsSection(
    port: MutableState<String>,
    wifi: State<ConnectionState>,
    details: State<RemoteDetails>,
) {
    OutlinedTextField(
        value = port.value,
        // Keep only digits, at most five of them.
        onValueChange = remember(port) { { port.value = it.filter(Char::isDigit).take(5) } },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Port") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    Text(
        "Use a compatible Android TV Remote Service on the same LAN. Guest networks can block discovery. " +
            "Pairing uses the next port; change this only for a verified firmware configuration.",
        style = MaterialTheme.typography.bodySmall,
    )
    if (wifi.value.isConnected) {
        val detail = details.value
        // Blank or empty versions display as "not exposed".
        val version = detail.serviceVersion.ifBlank { "not exposed" }
        Text(
            "${detail.manufacturer} ${detail.model}\nRemote Service: $version\n" +
                "Volume: ${detail.volume ?: "unknown"} / ${detail.volumeMax ?: "unknown"} · " +
                "Mute: ${detail.muted ?: "unknown"}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
