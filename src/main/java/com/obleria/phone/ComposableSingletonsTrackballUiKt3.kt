package com.obleria.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTrackballUiKt3 {
    /**
     * The RowScope receiver lets this label fill a row-based slot, using the labelMedium style.
     */
    val lambda_188112698: @Composable RowScope.() -> Unit = {
        Text("Right click", style = MaterialTheme.typography.labelMedium)
    }
}
