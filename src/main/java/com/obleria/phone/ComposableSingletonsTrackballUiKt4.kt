package com.obleria.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTrackballUiKt4 {
    /**
     * The text takes no explicit style, so it keeps the default style of its enclosing row.
     */
    val lambda_623090428: @Composable RowScope.() -> Unit = {
        Text("Connect Bluetooth")
    }
}
