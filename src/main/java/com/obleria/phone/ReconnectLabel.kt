/*
 * Renders the text "Reconnect" followed by the given device's name.
 */
package com.obleria.phone

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obleria.model.TvDevice

@Composable
internal fun ReconnectLabel(device: TvDevice) = Text("Reconnect ${device.name}")
