/*
 * Shows a HID host's name with only the last five address characters, clipped to one line with an
 * ellipsis.
 */
package com.obleria.phone

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import com.obleria.bluetooth.HidHost

@Composable
internal fun HidHostLabel(host: HidHost) = Text(
    "${host.name} · ${host.address.takeLast(5)}",
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
)
