/*
 * Label text for a TV-availability refresh control, callable only inside a Row such as Button
 * content.
 */
package com.obleria.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RefreshTvAvailabilityLabel() {
    Text("Refresh TV availability")
}
