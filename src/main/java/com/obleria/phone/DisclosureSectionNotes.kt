/*
 * Stacks three small-print notes, in order, under the colour-tint controls: the tint's limits,
 * when tints switch off, and where real picture settings live. All three share one colour and the
 * bodySmall style, so they read as one block.
 */
package com.obleria.phone

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As a ColumnScope extension, it can only be called inside a Column, which places the Texts top to
 * bottom.
 */
@Composable
internal fun ColumnScope.DisclosureSectionNotes() {
    Text(
        "A light colour layer appears over TV apps when the TV permits it. Protected video and some apps may hide it. The sample above previews the colour; check the actual picture on your TV.",
        color = FeatureQuiet, style = MaterialTheme.typography.bodySmall
    )
    Text(
        "Tints turn off after 10 minutes, when the TV screen turns off or when the companion process ends. Reopen Companion → Video to stop sooner. Leaving the companion ends phone access until you start and pair a new secure session.",
        color = FeatureQuiet, style = MaterialTheme.typography.bodySmall
    )
    Text(
        "For real HDR, brightness and picture modes, use TV shortcuts → Picture & display.",
        color = FeatureQuiet, style = MaterialTheme.typography.bodySmall
    )
}
