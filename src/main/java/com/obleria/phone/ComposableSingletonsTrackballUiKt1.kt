package com.obleria.phone

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTrackballUiKt1 {
    /**
     * The "Scroll down" description lets screen readers announce this arrow's action.
     */
    val lambda_1225881052: @Composable () -> Unit = {
        Icon(RemoteIcons.keyboardArrowDown, "Scroll down")
    }
}
