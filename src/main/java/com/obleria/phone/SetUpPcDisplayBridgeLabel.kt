/*
 * Label text for the PC display bridge setup control, callable only inside a Row such as Button
 * content.
 */
package com.obleria.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SetUpPcDisplayBridgeLabel() {
    Text("Set up PC display bridge")
}
