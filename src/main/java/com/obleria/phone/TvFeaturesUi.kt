/*
 * Builds the Compose bottom sheets for TV shortcuts, video presets and TV screen size. Each public
 * sheet collects its state with collectAsStateWithLifecycle and asks for one refresh when it
 * enters composition. It then puts its controls inside FeatureSheet, which supplies the modal
 * sheet, the scrolling column and the title row with a close button. The shortcut and video sheets
 * read RemoteViewModel.videoState and send taps back to the view model. The screen-size sheet
 * drives a DisplayBridgeSession and shows DisplayBridgeSetup until the bridge is configured.
 */
package com.obleria.phone

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obleria.model.TvShortcut
import com.obleria.model.VideoPreset
import com.obleria.model.VirtualScreenSize

/**
 * Accent colour for the "Open"/"Setup" action labels in the shortcut rows.
 */
private val FeatureMint = Color(0xffa8f0ce)
/**
 * Secondary text colour for hints and status lines across these sheets; it is internal, so it can
 * be used outside this file.
 */
internal val FeatureQuiet = Color(0xff9dadb5)

@Composable
fun ShortcutsSheet(
    vm: RemoteViewModel,
    dismiss: () -> Unit,
    openDevices: () -> Unit
) {
    val videoState by vm.videoState.collectAsStateWithLifecycle()
    val active by vm.active.collectAsStateWithLifecycle()

    // Keyed on Unit, so the refresh runs once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshVideoState() }

    FeatureSheet("TV shortcuts", dismiss = dismiss) {
        Text("Go straight to the settings you use.", color = FeatureQuiet, style = MaterialTheme.typography.bodyMedium)
        TvShortcut.entries.forEach { shortcut ->
            val status = videoState.shortcuts.firstOrNull { it.shortcut == shortcut }
            // The ALL shortcut counts as usable whenever the remote itself is connected, even if
            // the companion session is down or reports nothing for it.
            val remoteOnly = shortcut == TvShortcut.ALL && active.isConnected
            // Every other shortcut needs a connected companion and a status entry marked
            // available. A shortcut missing from videoState.shortcuts gets a null status, so it is
            // disabled.
            val enabled = remoteOnly || (videoState.connected && status?.available == true)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                onClick = { vm.openTvShortcut(shortcut) },
                enabled = enabled,
                color = Color(0xff1b2931),
                shape = RoundedCornerShape(18.dp)
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        shortcut.icon,
                        color = if (enabled) Color(0xfffaf9f6) else Color(0xffb0acae),
                        modifier = Modifier.width(34.dp)
                    )
                    Column(Modifier.weight(1f)) {
                        Text(shortcut.label, fontWeight = FontWeight.SemiBold)
                        Text(
                            when {
                                // The order of branches matters: the remote-only case must come
                                // before the generic enabled text, or ALL would show "Open on the
                                // TV" instead of the key hint.
                                shortcut == TvShortcut.ALL && remoteOnly -> "Original remote key: Alt"
                                enabled -> "Open on the TV"
                                // status is a local val, so after the null check the compiler
                                // smart-casts it and the explanation is returned as a non-null
                                // String.
                                status?.explanation != null -> status.explanation
                                else -> "Set up the companion to launch this directly"
                            },
                            color = FeatureQuiet,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Follows the same enabled flag as the Surface. A disabled Surface ignores
                    // taps, so "Setup" is only a label.
                    Text(if (enabled) "Open" else "Setup", color = FeatureMint)
                }
            }
        }
        // The companion setup entry appears only while the companion reports no connection.
        if (!videoState.connected) CompanionSetupButton(openDevices)
        if (videoState.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        videoState.message?.let { Text(it, color = FeatureQuiet, style = MaterialTheme.typography.bodySmall) }
        Text(
            "Direct shortcuts use the companion’s secure Wi-Fi session. Opening TV settings ends that session; your Bluetooth remote keeps working.",
            color = FeatureQuiet,
            style = MaterialTheme.typography.bodySmall
        )
        // Disabled while loading, so a second refresh can't start while one is still in progress.
        TextButton(onClick = vm::refreshVideoState, enabled = !videoState.loading) { Text("Refresh") }
    }
}

@Composable
fun VideoSheet(vm: RemoteViewModel, dismiss: () -> Unit, openDevices: () -> Unit) {
    val videoState by vm.videoState.collectAsStateWithLifecycle()
    // The preset is saved by enum name, a String that rememberSaveable can store, so the choice
    // survives configuration changes.
    var selectedName by rememberSaveable { mutableStateOf(VideoPreset.ROSE.name) }
    // If the saved name no longer matches any entry, the selection falls back to ROSE instead of
    // failing.
    val selected = VideoPreset.entries.firstOrNull { it.name == selectedName } ?: VideoPreset.ROSE

    LaunchedEffect(Unit) { vm.refreshVideoState() }

    FeatureSheet("Video enhancements", dismiss = dismiss) {
        Text("Make it warmer. Cooler. Yours.", color = FeatureQuiet, style = MaterialTheme.typography.bodyMedium)
        VideoSample(selected)
        // Splits the presets into rows of at most three. For example, seven presets give rows of
        // 3, 3 and 1, and the short last row is padded below.
        VideoPreset.entries.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { preset ->
                    FilterChip(
                        selected = selected == preset,
                        onClick = { selectedName = preset.name },
                        label = { Text(preset.label) },
                        modifier = Modifier.weight(1f),
                        leadingIcon = {
                            Canvas(Modifier.size(10.dp)) {
                                // Runs mid-grey through the preset's preview transform for the
                                // chip dot. OR-ing with 0xff000000 forces full alpha, and the Long
                                // form is needed because that mask does not fit in an Int.
                                drawCircle(Color(0xff000000 or preset.previewRgb(0x808080).toLong()))
                            }
                        }
                    )
                }
                // Pad the last row so chips keep the same width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // There are three cases: preview-only presets, OFF, and presets that the companion draws
        // as an overlay on the TV.
        if (selected.previewOnly) {
            Text(
                "${selected.label} changes contrast and colour in the sample only. It does not enable HDR or change other apps’ video.",
                color = FeatureQuiet,
                style = MaterialTheme.typography.bodySmall
            )
            Button(
                onClick = { vm.applyVideoPreset(selected) },
                enabled = videoState.connected && !videoState.loading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Apply") }
            OutlinedButton(onClick = { }, modifier = Modifier.fillMaxWidth(), enabled = false) { Text("Reset") }
        } else if (selected == VideoPreset.OFF) {
            // Turning off needs only a connected, idle companion. No overlay permission is needed
            // to remove a tint.
            Button(
                onClick = { vm.applyVideoPreset(VideoPreset.OFF) },
                enabled = videoState.connected && !videoState.loading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Turn off") }
        } else {
            // Overlay presets also need the TV's overlay permission. Without it this button stays
            // disabled and the instructions below explain how to grant it.
            Button(
                onClick = { vm.applyVideoPreset(selected) },
                enabled = videoState.connected && videoState.overlayPermission && !videoState.loading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Apply ${selected.label}") }
            // Shown only when connected. When disconnected, the companion setup button further
            // down covers that case instead.
            if (videoState.connected && !videoState.overlayPermission) {
                Text(
                    "On the TV, open Companion → Video and enable Display over other apps. Return to the companion, start a new secure session, then refresh here.",
                    color = FeatureQuiet,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The badge shows the preset the TV reports as active, which can differ from the chip
        // currently selected here.
        if (videoState.activePreset != VideoPreset.OFF) {
            Surface(shape = RoundedCornerShape(16.dp), color = Color(0xff243d34)) {
                Text(videoState.activePreset.label, color = FeatureQuiet, modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp))
            }
        }
        if (!videoState.connected) CompanionSetupButton(openDevices)
        // Both buttons in this row call refreshVideoState. Only the outlined one also requires a
        // connected companion.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = vm::refreshVideoState,
                enabled = videoState.connected && !videoState.loading,
                modifier = Modifier.weight(1f)
            ) { Text("Refresh") }
            TextButton(onClick = vm::refreshVideoState, enabled = !videoState.loading, modifier = Modifier.weight(1f)) { Text("Reset") }
        }
        if (videoState.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        videoState.message?.let { Text(it, color = FeatureQuiet, style = MaterialTheme.typography.bodySmall) }
        DisclosureSection("How video tints work") {
            Text(
                "Presets are applied by the TV companion as an overlay above other apps.",
                color = FeatureQuiet,
                style = MaterialTheme.typography.bodySmall
            )
            DisclosureSectionNotes()
        }
    }
}

@Composable
fun ScreenSizeSheet(
    bridge: DisplayBridgeSession,
    dismiss: () -> Unit
) {
    val state by bridge.state.collectAsStateWithLifecycle()
    // Uses plain remember, so on a configuration change the setup form closes and its typed fields
    // are lost.
    var setupOpen by remember { mutableStateOf(false) }
    // Stays null until the user taps a chip; it stores the option's value string so it can be
    // saved.
    var savedSize by rememberSaveable { mutableStateOf<String?>(null) }
    val reportedSize = state.snapshot?.size
    // The selection follows this priority: the user's tap, then the size the TV last reported,
    // then FULL. For example, with no tap and no snapshot, FULL is selected. A saved value that
    // fromValue can't map also falls through to the reported size.
    val selectedSize = savedSize?.let { VirtualScreenSize.fromValue(it) } ?: reportedSize ?: VirtualScreenSize.FULL
    // Asks the bridge for fresh TV status once when the sheet opens.
    LaunchedEffect(Unit) { bridge.refresh() }
    FeatureSheet("TV screen size", dismiss) {
        Text(
            "Try a smaller viewing area for the TV display. Keep the display bridge running on the paired PC.",
            color = FeatureQuiet,
            style = MaterialTheme.typography.bodyMedium
        )
        VirtualScreenSize.entries.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { option ->
                    FilterChip(
                        selected = option == selectedSize,
                        onClick = { savedSize = option.value },
                        label = { Text(option.label) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
        // Requires a verified, idle bridge. Until the TV has reported a size, only FULL can be
        // applied, so a smaller preview can't be started blind.
        Button(
            onClick = { bridge.setSize(selectedSize) },
            enabled = state.verified && !state.busy && (reportedSize != null || selectedSize == VirtualScreenSize.FULL),
            modifier = Modifier.fillMaxWidth()
        ) { Text("Apply ${selectedSize.label}") }
        Text(
            when {
                state.busy -> "Checking the TV display…"
                reportedSize != null -> "TV reported ${reportedSize.label.lowercase()}."
                state.message != null -> state.message ?: ""
                state.configured -> "Refresh TV status to verify the display."
                else -> "Connect to the PC display bridge to apply a size."
            },
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = FeatureQuiet,
            style = MaterialTheme.typography.bodySmall
        )
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The snapshot's own message is shown in addition to the status line above, not instead of
        // it.
        state.snapshot?.message?.let { Text(it, color = FeatureQuiet, style = MaterialTheme.typography.bodySmall) }
        // There are three mutually exclusive footers: controls for a configured bridge, the open
        // setup form, or a button that opens the form.
        if (state.configured) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = bridge::refresh, enabled = !state.busy, modifier = Modifier.weight(1f)) {
                    Text("Refresh")
                }
                // Setting setupOpen after disconnecting means the form appears as soon as
                // configured turns false, with no extra tap.
                TextButton(
                    onClick = {
                        bridge.disconnect()
                        setupOpen = true
                    },
                    enabled = !state.busy,
                    modifier = Modifier.weight(1f)
                ) {
                    Text("Disconnect")
                }
            }
        } else if (setupOpen) {
            // The form closes only if connect returns true. On failure it stays composed, so the
            // typed fields remain for correction.
            DisplayBridgeSetup { address, fingerprint, token ->
                if (bridge.connect(address, fingerprint, token)) setupOpen = false
            }
        } else {
            OutlinedButton(onClick = { setupOpen = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Set up")
            }
        }
        Text(
            "A smaller size is a timed preview. Select Full screen to restore sooner. Check the picture in each app or casting mode.",
            color = FeatureQuiet,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Collects the three connection values and passes them to onConnect unchanged. The lengths are
 * capped as the user types, and Connect stays disabled until every field has non-blank text.
 */
@Composable
private fun DisplayBridgeSetup(onConnect: (String, String, String) -> Unit) {
    var address by remember { mutableStateOf("") }
    var fingerprint by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    Text(
        "Use the address, fingerprint and session token printed by the PC display bridge.",
        color = FeatureQuiet,
        style = MaterialTheme.typography.bodySmall
    )
    OutlinedTextField(
        value = address,
        onValueChange = { address = it.take(32) },
        label = { Text("PC address or hostname") },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        singleLine = true
    )
    OutlinedTextField(
        value = fingerprint,
        onValueChange = { fingerprint = it.take(160) },
        label = { Text("Certificate fingerprint") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
    // The token is masked on screen and uses a password keyboard type.
    OutlinedTextField(
        value = token,
        onValueChange = { token = it.take(64) },
        label = { Text("Session token") },
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true
    )
    Button(
        onClick = { onConnect(address, fingerprint, token) },
        enabled = address.isNotBlank() && fingerprint.isNotBlank() && token.isNotBlank(),
        modifier = Modifier.fillMaxWidth()
    ) { Text("Connect") }
}

@Composable
private fun CompanionSetupButton(onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth()
    ) { Text("Set up companion") }
}

/**
 * Wraps every sheet's content in a modal sheet and a vertically scrolling column with the title
 * row on top.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FeatureSheet(
    title: String,
    dismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xff111b23)
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp, 0.dp, 20.dp, 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                IconButton(onClick = dismiss) {
                    // The close glyph is plain text, so the content description gives screen
                    // readers a spoken label that includes the sheet title.
                    Text("✕", modifier = Modifier.semantics { contentDescription = "Close $title" })
                }
            }
            // Content runs in the ColumnScope, so callers' children get the 10dp spacing and can
            // use weight.
            content()
        }
    }
}

@Composable
private fun VideoSample(preset: VideoPreset) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(154.dp)
                .clip(RoundedCornerShape(20.dp))
                .semantics {
                    contentDescription = "Landscape colour sample: ${preset.label}"
                }
        ) {
            // Runs a base RGB colour through the preset's preview transform, fully opaque.
            fun treated(rgb: Int) = Color(0xff000000 or preset.previewRgb(rgb).toLong())
            drawRect(brush = Brush.verticalGradient(listOf(treated(0x315f91), treated(0xe7b58b), treated(0xf2d4a4))))
            // The sun's radius is 14% of the canvas height, centred at 73% of the width and 29% of
            // the height.
            drawCircle(treated(0xffe4a0), radius = size.height * .14f, center = Offset(size.width * .73f, size.height * .29f))
            // The back hill is outlined left to right through the ridge points, then closed along
            // the bottom edge so the fill reaches the base.
            val back = Path().apply {
                moveTo(0f, size.height * .63f); lineTo(size.width * .19f, size.height * .24f)
                lineTo(size.width * .44f, size.height * .68f); lineTo(size.width * .66f, size.height * .43f)
                lineTo(size.width, size.height * .72f); lineTo(size.width, size.height); lineTo(0f, size.height); close()
            }
            drawPath(back, treated(0x597c86))
            val front = Path().apply {
                moveTo(0f, size.height * .88f); lineTo(size.width * .3f, size.height * .52f)
                lineTo(size.width * .57f, size.height * .89f); lineTo(size.width * .87f, size.height * .58f)
                lineTo(size.width, size.height * .8f); lineTo(size.width, size.height); lineTo(0f, size.height); close()
            }
            drawPath(front, treated(0x23474d))
            // The water band covers the bottom 13% of the canvas, starting at 87% of the height,
            // and hides the hills' lower edges.
            drawRect(treated(0x3a737c), topLeft = Offset(0f, size.height * .87f), size = Size(size.width, size.height * .13f))
            // Six swatches, each 5% of the width wide, start at 4% of the width. Swatch i's left
            // edge is at 4% + i × 5% of the width, so the last one (i = 5) spans 29% to 34%.
            listOf(0xd24846, 0xe7bd59, 0x83ab72, 0x4c92c0, 0xa178ad, 0xe5e8e3).forEachIndexed { index, color ->
                drawRect(
                    treated(color),
                    topLeft = Offset(size.width * (.04f + index * .05f), size.height * .91f),
                    size = Size(size.width * .05f, size.height * .045f)
                )
            }
        }
        Text(
            "Sample preview · ${preset.label}",
            color = FeatureQuiet,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
