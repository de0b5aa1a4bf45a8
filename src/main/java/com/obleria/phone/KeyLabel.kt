/*
 * Shows a key's label as 11 sp text that is limited to a single line.
 */
package com.obleria.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.obleria.model.RemoteKey

@Composable internal fun RowScope.KeyLabel(key: RemoteKey) {
    Text(key.label, fontSize = 11.sp, maxLines = 1)
}
