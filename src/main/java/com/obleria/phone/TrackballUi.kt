/*
 * Renders a round trackball pad that turns drags and taps into cursor moves, clicks and scrolls
 * sent through the RemoteViewModel, along with click buttons, scroll buttons and a speed setting.
 * Input works only when Bluetooth is connected and the diagnostics report the "REPORT" protocol.
 * Otherwise the pad, the buttons and the accessibility actions are disabled and a prompt to
 * connect is shown. Drag deltas go through a remembered TrackballMotion that is reset at each drag
 * start, end and cancel and at each change in readiness. A separate rotation offset only moves the
 * guide ellipses drawn by drawTrackballCursor.
 */
package com.obleria.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt

/**
 * Readiness is recomputed on each recomposition from the two collected flows, and every input path
 * (tap, drag, buttons, accessibility) checks it before calling the view model.
 */
@Composable
fun TrackballPanel(vm: RemoteViewModel, settings: PhoneSettings, openDevices: () -> Unit) {
    val bluetooth by vm.bluetooth.state.collectAsStateWithLifecycle()
    val bluetoothDiagnostics by vm.bluetooth.diagnostics.collectAsStateWithLifecycle()
    // A connection alone is not enough: a connection whose protocol is anything other than
    // "REPORT" counts as keyboard-only, and the status texts report that state separately from
    // having no connection.
    val pointerReady = bluetooth.isConnected && bluetoothDiagnostics.protocol == "REPORT"
    val density = LocalDensity.current.density
    // Kept across recompositions so that movement state from one onDrag call carries into the
    // next; it is cleared at every gesture boundary.
    val motion = remember { TrackballMotion() }
    var active by remember { mutableStateOf(false) }
    // Only feeds the guide drawing and is never sent to the TV.
    var rotation by remember { mutableStateOf(Offset.Zero) }
    val haptics = LocalHapticFeedback.current
    val accent = Color(0xFFA8F0CE)
    val muted = FeatureQuiet

    // Shared by the tap gesture, the accessibility click and both buttons, so the readiness check
    // and the optional haptic pulse apply the same way to each; secondary selects the right-button
    // click.
    fun click(secondary: Boolean = false) {
        if (!pointerReady) return
        if (settings.haptics) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        vm.clickPointer(secondary)
    }

    // Keyed on readiness: when it flips, onDispose from the previous run resets motion and cancels
    // any pointer motion in progress, and then the new run resets again. The same cleanup runs
    // when the panel leaves composition.
    DisposableEffect(pointerReady) {
        motion.reset()
        onDispose {
            motion.reset()
            vm.cancelPointerMotion()
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The 224dp circle clips its content, and its border thickens to 2dp in the accent colour
        // while a drag is active.
        Box(
            modifier = Modifier
                .size(224.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(
                            Color(0xFF354B50),
                            Color(0xFF19272D),
                            Color(0xFF10191F)
                        )
                    )
                )
                .border(
                    width = if (active) 2.dp else 1.dp,
                    color = if (active) accent else Color(0xFF40545B),
                    shape = CircleShape
                )
                .semantics {
                    contentDescription = "Trackball cursor"
                    role = Role.Button
                    // These three states match the hint text under the pad: ready, connected but
                    // keyboard-only, and not connected.
                    stateDescription = when {
                        pointerReady -> "Bluetooth cursor ready"
                        bluetooth.isConnected -> "TV requested keyboard-only input"
                        else -> "Bluetooth connection required"
                    }
                    if (!pointerReady) {
                        disabled()
                    }
                    // Returning false tells accessibility services that the action was not handled
                    // while the pad is not ready.
                    onClick("Click at the TV cursor") {
                        if (!pointerReady) return@onClick false
                        click()
                        true
                    }
                    if (pointerReady) {
                        // Each action nudges the cursor by a fixed 30 units on one axis; for
                        // example, Move cursor up sends (0, -30). The list is set only when ready,
                        // so no actions are offered otherwise.
                        customActions = listOf(
                            CustomAccessibilityAction("Move cursor left") {
                                vm.movePointer(-30, 0)
                                true
                            },
                            CustomAccessibilityAction("Move cursor right") {
                                vm.movePointer(30, 0)
                                true
                            },
                            CustomAccessibilityAction("Move cursor up") {
                                vm.movePointer(0, -30)
                                true
                            },
                            CustomAccessibilityAction("Move cursor down") {
                                vm.movePointer(0, 30)
                                true
                            }
                        )
                    }
                }
                .pointerInput(pointerReady, settings.haptics) {
                    // The keys include settings.haptics so the detector restarts and its click
                    // closure reads the current haptics setting. When the pad is not ready the
                    // block returns and no taps are detected.
                    if (!pointerReady) return@pointerInput
                    detectTapGestures(onTap = { click() })
                }
                .pointerInput(pointerReady, settings.pointerSpeed, density) {
                    // Restarts when speed or density changes so the drag handler uses current
                    // values. onDragCancel also cancels pointer motion in the view model, which a
                    // normal drag end does not.
                    if (!pointerReady) return@pointerInput
                    detectDragGestures(
                        onDragStart = { active = true; motion.reset() },
                        onDragEnd = { active = false; motion.reset() },
                        onDragCancel = { active = false; motion.reset(); vm.cancelPointerMotion() },
                        onDrag = { change, drag ->
                            change.consume()
                            // Visual roll of the ball guides, wrapped so it never drifts far
                            rotation = Offset(
                                (rotation.x + drag.x / density) % 32f,
                                (rotation.y + drag.y / density) % 32f
                            )
                            val (x, y) = motion.add(
                                drag.x,
                                drag.y,
                                settings.pointerSpeed / density
                            )
                            if (x != 0 || y != 0) {
                                // Raw pixel deltas go into motion.add with the speed divided by
                                // density, so speed 1.0 on a density 2.0 screen passes a factor of
                                // 0.5. Calls that return (0, 0) send nothing.
                                vm.movePointer(x, y)
                            }
                        }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // Drawn inside 12dp of padding so the outline sits within the clipped 224dp circle and
            // its border.
            Canvas(Modifier.fillMaxSize().padding(12.dp)) {
                drawTrackballCursor(accent, pointerReady, rotation)
            }
            // Grows from 34dp to 40dp while a drag is active.
            Icon(
                RemoteIcons.Cursor,
                contentDescription = null,
                modifier = Modifier.size(if (active) 40.dp else 34.dp),
                tint = if (pointerReady) accent else muted
            )
        }

        Text(
            when {
                pointerReady -> "Roll to move · Tap to click"
                bluetooth.isConnected -> "The TV requested keyboard-only input"
                else -> "Connect Bluetooth for the TV cursor"
            },
            color = muted,
            style = MaterialTheme.typography.bodySmall
        )

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            FilledTonalButton(
                onClick = { click() },
                enabled = pointerReady,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(10.dp)
            ) {
                Icon(RemoteIcons.Cursor, null, Modifier.size(14.dp))
                Spacer(Modifier.width(5.dp))
                Text("Click", maxLines = 1, softWrap = false)
            }
            OutlinedButton(
                onClick = { click(secondary = true) },
                enabled = pointerReady,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(10.dp)
            ) {
                Text("Right", maxLines = 1, softWrap = false)
            }
            // Scroll steps are +1 for up and -1 for down, one per tap, with no haptic feedback.
            IconButton(onClick = { vm.scrollPointer(1) }, enabled = pointerReady) {
                Icon(RemoteIcons.Up, "Scroll TV up")
            }
            IconButton(onClick = { vm.scrollPointer(-1) }, enabled = pointerReady) {
                Icon(RemoteIcons.Down, "Scroll TV down")
            }
        }

        // The shortcut to the devices screen appears whenever the pad is unusable, whether it is
        // disconnected or keyboard-only.
        if (!pointerReady) {
            TextButton(onClick = openDevices) {
                Icon(RemoteIcons.Bluetooth, null, Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text("Connect Bluetooth")
            }
        }

        DisclosureSection("Trackball options") {
            // Local slider value, reset whenever the stored pointerSpeed changes. Dragging the
            // slider changes only this value, and the setting is written once in
            // onValueChangeFinished.
            var speed by remember(settings.pointerSpeed) {
                mutableFloatStateOf(settings.pointerSpeed)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("Cursor speed", style = MaterialTheme.typography.bodyMedium)
                // Shown as a percentage: 1.25 reads 125%, and the slider range of 0.5..2.5 reads
                // 50% to 250%.
                Text(
                    "${(speed * 100).roundToInt()}%",
                    color = accent,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Slider(
                value = speed,
                onValueChange = { speed = it },
                valueRange = 0.5f..2.5f,
                onValueChangeFinished = {
                    vm.updateSettings { it.copy(pointerSpeed = speed) }
                },
                modifier = Modifier.semantics {
                    contentDescription = "Cursor speed"
                }
            )
            Text(
                "Bluetooth sends mouse movements to the TV. Some TV apps hide or ignore mouse input. Wi-Fi D-pad control remains available.",
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "If keys work but no cursor appears after this update, forget this phone on the TV and the TV on this phone, then pair again using Connect Bluetooth. This refreshes the TV’s saved input profile.",
                color = muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// Draws the ball outline with two guide ellipses shifted by the current roll
private fun DrawScope.drawTrackballCursor(
    accent: Color,
    ready: Boolean,
    rotation: Offset
) {
    // Guides are fainter when the pad is not ready, with alpha 0.08 instead of 0.18.
    val color = accent.copy(alpha = if (ready) 0.18f else 0.08f)
    val stroke = Stroke(width = 1.dp.toPx())
    // Rotation is read as dp and scaled by 0.45. Because the wrap keeps each component within
    // (-32, 32), a guide moves at most about 14.4dp. Example: rotation.x of 30 plus a 10px drag at
    // density 2.5 gives 34, which wraps to 2, so dx is 0.9dp in pixels; Kotlin's % keeps the sign,
    // so -33 becomes -1.
    val dx = rotation.x.dp.toPx() * 0.45f
    val dy = rotation.y.dp.toPx() * 0.45f
    drawCircle(color = color, style = stroke)
    // The vertical guide is 42% wide and starts at 29%, so it is centred (29% + 21% = 50%) until
    // dx shifts it sideways.
    drawOval(
        color = color,
        topLeft = Offset(size.width * 0.29f + dx, 0f),
        size = Size(size.width * 0.42f, size.height),
        style = stroke
    )
    // The horizontal guide is centred the same way and shifted up or down by dy.
    drawOval(
        color = color,
        topLeft = Offset(0f, size.height * 0.29f + dy),
        size = Size(size.width, size.height * 0.42f),
        style = stroke
    )
    // A soft filled core with a radius of 26% of the smaller side, drawn at a fixed alpha whatever
    // the readiness.
    drawCircle(
        color = accent.copy(alpha = 0.10f),
        radius = size.minDimension * 0.26f
    )
}
