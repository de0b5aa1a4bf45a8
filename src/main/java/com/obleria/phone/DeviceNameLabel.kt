/*
 * Shows a TV device's name and host separated by a dot, wrapping to at most two lines before an
 * ellipsis.
 */
package com.obleria.phone

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.obleria.model.TvDevice

@Composable
internal fun DeviceNameLabel(device: TvDevice) = Text(
    "${device.name} · ${device.host}",
    maxLines = 2,
    overflow = TextOverflow.Ellipsis,
)
