/*
 * Holds three fixed pieces of composable content for the remote screen: a shortcuts label, an
 * add-favourite label and a block of help text. Each is a lambda with a RowScope or ColumnScope
 * receiver, so it can only be invoked inside a matching row or column content slot.
 */
package com.obleria.phone

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Because the lambdas are vals of an object, each caller reuses the same instance instead of
 * creating a new lambda.
 */
internal object ComposableSingletonsRemoteUiKt {
    /**
     * The icon's contentDescription is null, so accessibility services announce only the
     * "Shortcuts" text; a 20dp icon and an 8dp gap come before it.
     */
    internal val shortcutsLabel: @Composable RowScope.() -> Unit = {
        Icon(
            RemoteIcons.shortcuts,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Shortcuts", style = MaterialTheme.typography.labelLarge)
    }

    /**
     * Holds only plain text, with none of the icon or spacing used by the shortcuts label.
     */
    internal val addFavouriteLabel: @Composable RowScope.() -> Unit = {
        Text("Add favourite")
    }

    /**
     * The three paragraphs stack top to bottom in the receiving column, all in Quiet colour with
     * bodySmall style.
     */
    internal val remoteHelpText: @Composable ColumnScope.() -> Unit = {
        Text(
            "Hold arrows or volume to repeat. Use Touchpad for gestures or Keyboard for text entry.",
            color = Quiet,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Power, Input and channels depend on TV firmware and the active source. Standby may stop Wi-Fi wake-up. A sent command is not proof that the TV acted.",
            color = Quiet,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Voice listens on this phone and requires its offline English recognition model.",
            color = Quiet,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
