package com.obleria.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTrackballUiKt5 {
    /**
     * The "Click" label uses labelMedium, the same style as the "Right click" label.
     */
    val lambda_668629274: @Composable RowScope.() -> Unit = {
        Text("Click", style = MaterialTheme.typography.labelMedium)
    }
}
