/*
 * Holds five composable lambdas as fields of one object, so each lambda is created once and the
 * same instance is reused wherever it is passed.
 */
package com.obleria.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTrackballUiKt {
    val scrollDownIcon: @Composable () -> Unit = {
        Icon(RemoteIcons.keyboardArrowDown, "Scroll down")
    }

    val scrollUpIcon: @Composable () -> Unit = {
        Icon(RemoteIcons.keyboardArrowUp, "Scroll up")
    }

    /**
     * The RowScope receiver lets these labels be passed wherever row-scoped content is expected.
     */
    val rightClickLabel: @Composable RowScope.() -> Unit = {
        Text("Right click", style = MaterialTheme.typography.labelMedium)
    }

    val connectBluetoothLabel: @Composable RowScope.() -> Unit = {
        Text("Connect Bluetooth")
    }

    val clickLabel: @Composable RowScope.() -> Unit = {
        Text("Click", style = MaterialTheme.typography.labelMedium)
    }
}
