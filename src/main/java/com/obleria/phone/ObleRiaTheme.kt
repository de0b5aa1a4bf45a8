/*
 * Sets the app's dark Material colour scheme and shared building blocks: a section header, a
 * section that shows its content only once opened, and filled polygon icons. SectionTitle and
 * DisclosureSection read typography and colours from MaterialTheme, so they take these colours
 * only under ObleRiaTheme.
 */
package com.obleria.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Secondary text on the dark background: the colour the feature sheets name FeatureQuiet. */
internal val Quiet = FeatureQuiet

@Composable
fun ObleRiaTheme(content: @Composable () -> Unit) {
    // Six roles are set, and every other role keeps darkColorScheme's default. onPrimary and
    // background share one colour.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xffa8f0ce),
            onPrimary = Color(0xff0b1318),
            secondaryContainer = Color(0xff243d34),
            background = Color(0xff0b1318),
            surface = Color(0xff111b23),
            onSurfaceVariant = Quiet,
        ),
        content = content,
    )
}

@Composable
fun SectionTitle(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = Quiet, style = MaterialTheme.typography.bodySmall)
    }
}

/** A titled block whose content shows only after the title is tapped. */
@Composable
fun DisclosureSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Saved across recreation and keyed on the title, so a section with a new title starts closed.
    var open by rememberSaveable(title) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = { open = !open }) { Text(if (open) "▾ $title" else "▸ $title") }
        // While closed, the content is not composed at all, so any state inside it is dropped on
        // each close.
        if (open) content()
    }
}

/** Placeholder art: one solid shape each, told apart by outline. */
object RemoteIcons {
    val shortcuts = shape(12f to 2f, 22f to 12f, 12f to 22f, 2f to 12f)
    val keyboardArrowUp = shape(4f to 16f, 12f to 7f, 20f to 16f)
    val keyboardArrowDown = shape(4f to 8f, 20f to 8f, 12f to 17f)
    val Cursor = shape(5f to 3f, 19f to 13f, 12f to 14f, 9f to 21f)
    val Up = shape(12f to 3f, 20f to 12f, 15f to 12f, 15f to 21f, 9f to 21f, 9f to 12f, 4f to 12f)
    val Down = shape(9f to 3f, 15f to 3f, 15f to 12f, 20f to 12f, 12f to 21f, 4f to 12f, 9f to 12f)
    val Bluetooth = shape(9f to 2f, 15f to 2f, 15f to 22f, 9f to 22f)

    /**
     * Each icon is one filled polygon on a 24 by 24 viewport. The first point starts the path,
     * each later point adds a straight edge, and close() joins the last point back to the first;
     * e.g. keyboardArrowUp's three points make a triangle. At least one point is needed, since
     * points[0] is read first.
     */
    private fun shape(vararg points: Pair<Float, Float>): ImageVector =
        ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .path(fill = SolidColor(Color.White)) {
                moveTo(points[0].first, points[0].second)
                points.drop(1).forEach { (x, y) -> lineTo(x, y) }
                close()
            }
            .build()
}
