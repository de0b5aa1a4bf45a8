package com.obleria.phone

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTrackballUiKt2 {
    /**
     * The "Scroll up" description lets screen readers announce this arrow's action.
     */
    val lambda_1501471493: @Composable () -> Unit = {
        Icon(RemoteIcons.keyboardArrowUp, "Scroll up")
    }
}
