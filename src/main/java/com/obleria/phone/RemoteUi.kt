/*
 * Builds the phone remote's five-tab interface: ObleRiaApp keeps the selected tab and shows one
 * screen under a bottom navigation bar, passing down the shared RemoteViewModel and the settings
 * collected from it. Screens read view model flows collected with the lifecycle, and they act
 * through view model calls or through suspend helpers launched in a scope tied to the screen.
 * Settings change only through updateSettings with a copy of the current settings, and the new
 * flow value redraws the screens. The Remote and Devices screens open sheets picked by saveable
 * local state, drawn after their scrolling column.
 */
package com.obleria.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obleria.core.GestureNavigation
import com.obleria.model.FavoriteApps
import com.obleria.model.RemoteKey
import com.obleria.model.TransportKind
import com.obleria.model.TvDevice
import kotlinx.coroutines.launch

/**
 * The names are both the saved selection and the keys of ObleRiaApp's when. A name with no branch
 * there falls to the Lab screen.
 */
private val tabs = listOf("Remote", "Touchpad", "Keyboard", "Devices", "Lab")

@Composable
fun ObleRiaApp(
    model: RemoteViewModel,
    onEnableBluetooth: () -> Unit,
    onStartBluetooth: () -> Unit,
    onStartPairingAgent: () -> Unit,
    onVoice: () -> Unit,
    onRecordAssistant: () -> Unit,
    onExportReport: () -> Unit,
    onExportCompanionReport: () -> Unit,
    onExportBluetoothReport: () -> Unit,
) = ObleRiaTheme {
    // Saved across recreation; starts on Remote, the first name.
    var tab by rememberSaveable { mutableStateOf(tabs[0]) }
    val settings by model.settings.collectAsStateWithLifecycle()
    val message by model.messages.collectAsStateWithLifecycle()
    val view = LocalView.current
    // The screen stays on while the app is shown, when the setting asks for it.
    DisposableEffect(settings.awake) {
        view.keepScreenOn = settings.awake
        onDispose { view.keepScreenOn = false }
    }
    // Lets screens and their sheets switch to the Devices tab.
    val openDevices = { tab = "Devices" }
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        bottomBar = {
            NavigationBar {
                tabs.forEach { name ->
                    NavigationBarItem(selected = tab == name, onClick = { tab = name }, icon = {}, label = { Text(name, maxLines = 1, style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 0.sp)) })
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = 16.dp).fillMaxSize()) {
            // A null message shows nothing; otherwise the message sits above every tab's screen.
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
            // weight(1f) gives the screen the height left under the message, so ScreenColumn
            // scrolls inside a bounded height.
            Box(Modifier.weight(1f)) {
                when (tab) {
                    "Remote" -> RemoteScreen(model, settings, onVoice, onEnableBluetooth, openDevices)
                    "Touchpad" -> TouchpadScreen(model, settings, openDevices)
                    "Keyboard" -> KeyboardScreen(model)
                    "Devices" -> DevicesScreen(model, settings, onStartBluetooth, onStartPairingAgent, onExportBluetoothReport)
                    else -> LabScreen(model, onRecordAssistant, onExportReport, onExportCompanionReport)
                }
            }
        }
    }
}

@Composable
private fun ScreenColumn(content: @Composable () -> Unit) {
    // The scroll state is remembered per screen, so switching tabs and coming back starts the
    // screen at its top.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

/** A remote key that sends on press and, for repeatable keys, repeats while held. */
@Composable
private fun RowScope.PressKey(vm: RemoteViewModel, key: RemoteKey, settings: PhoneSettings) {
    val feedback = LocalHapticFeedback.current
    Surface(
        color = Color(0xff1b2931),
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier.weight(1f).height(if (settings.layout == "Compact") 44.dp else 60.dp)
            .pointerInput(key, settings.haptics) {
                // Keyed on the key and the haptics flag, so the gesture loop restarts with fresh
                // values. Each press, with its press scope, goes to handleTapPress.
                detectTapGestures(onPress = { handleTapPress(it, true, settings.haptics, feedback, vm, key) })
            },
    ) {
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { KeyLabel(key) }
    }
}

@Composable
private fun KeyRow(vm: RemoteViewModel, settings: PhoneSettings, vararg keys: RemoteKey?) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null key leaves an empty slot of equal weight, so (null, UP, null) puts UP over the
        // middle column of the rows below.
        keys.forEach { key -> if (key == null) Spacer(Modifier.weight(1f)) else PressKey(vm, key, settings) }
    }
}

@Composable
private fun RemoteScreen(
    vm: RemoteViewModel,
    settings: PhoneSettings,
    onVoice: () -> Unit,
    onEnableBluetooth: () -> Unit,
    openDevices: () -> Unit,
) {
    val active by vm.active.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Names the open sheet, with an empty string for none. It is saved, so an open sheet survives
    // recreation.
    var sheet by rememberSaveable { mutableStateOf("") }
    var adding by rememberSaveable { mutableStateOf(false) }
    ScreenColumn {
        SectionTitle("REMOTE", active.message)
        // The set-up shortcuts show only while the active link is not connected. The reconnect
        // button also needs the saved host and port to match a paired TV exactly.
        if (!active.isConnected) {
            // The last Wi-Fi TV, when it is still paired, reconnects in one tap.
            vm.wifi.pairedDevices().firstOrNull { it.host == settings.lastHost && it.port == settings.lastPort }?.let { tv ->
                DeviceNameLabel(tv)
                OutlinedButton(onClick = { vm.connect(tv) }) { ReconnectLabel(tv) }
            }
            Row {
                // discoveryStarter(vm.wifi) yields a function that is called at once, and then the
                // tab moves to Devices.
                TextButton(onClick = { discoveryStarter(vm.wifi)(); openDevices() }) { Text("Set up Wi-Fi") }
                TextButton(onClick = onEnableBluetooth, content = ComposableSingletonsTrackballUiKt.connectBluetoothLabel)
            }
        }
        KeyRow(vm, settings, null, RemoteKey.UP, null)
        KeyRow(vm, settings, RemoteKey.LEFT, RemoteKey.OK, RemoteKey.RIGHT)
        KeyRow(vm, settings, RemoteKey.BACK, RemoteKey.DOWN, RemoteKey.HOME)
        KeyRow(vm, settings, RemoteKey.VOLUME_DOWN, RemoteKey.MUTE, RemoteKey.VOLUME_UP)
        SectionTitle("FAVOURITES", "Your keys and apps")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each favourite sends through sendButtonKey in this screen's scope, which is
            // cancelled when the screen leaves composition.
            settings.favorites.forEach { key ->
                OutlinedButton(onClick = { scope.launch { sendButtonKey(vm, key) } }, modifier = Modifier.weight(1f)) { KeyLabel(key) }
            }
        }
        TextButton(onClick = { adding = !adding }, content = ComposableSingletonsRemoteUiKt.addFavouriteLabel)
        if (adding) {
            // Lists only keys that are not yet favourites, four to a row; e.g. 17 remaining keys
            // give rows of 4, 4, 4, 4 and 1. A choice closes the picker and adds the key to the
            // saved favourites.
            RemoteKey.entries.filterNot(settings.favorites::contains).chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    row.forEach { key ->
                        TextButton(onClick = { adding = false; vm.updateSettings { it.copy(favorites = it.favorites + key) } }) { KeyLabel(key) }
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // These app buttons come from FavoriteApps.defaults, not from the saved settings.
            FavoriteApps.defaults.forEach { app ->
                OutlinedButton(onClick = { vm.launchApp(app) }, modifier = Modifier.weight(1f)) { Text(app.name, maxLines = 1) }
            }
        }
        DisclosureSection("More controls") {
            // Shows the normalized order, which is the same list the move-up buttons in Phone
            // settings save. Keys go three to a row, and a shorter last row stretches its keys
            // wider.
            MoreControlsOrder.normalize(settings.moreControlsOrder).chunked(3).forEach { row ->
                KeyRow(vm, settings, *row.toTypedArray())
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { sheet = "shortcuts" }, content = ComposableSingletonsRemoteUiKt.shortcutsLabel)
            OutlinedButton(onClick = { sheet = "video" }) { Text("Video") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { sheet = "size" }) { Text("Screen size") }
            OutlinedButton(onClick = onVoice) { Text("Voice") }
        }
        Column(content = ComposableSingletonsRemoteUiKt.remoteHelpText)
    }
    // Sheets are drawn after ScreenColumn, outside its scroll. dismiss clears the sheet name;
    // devices clears it and then switches tabs.
    val dismiss = { sheet = "" }
    val devices = { sheet = ""; openDevices() }
    // Any name not listed, including the empty string, shows no sheet.
    when (sheet) {
        "shortcuts" -> ShortcutsSheet(vm, dismiss, devices)
        "video" -> VideoSheet(vm, dismiss, devices)
        "size" -> ScreenSizeSheet(vm.displayBridge, dismiss)
    }
}

@Composable
private fun TouchpadScreen(vm: RemoteViewModel, settings: PhoneSettings, openDevices: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Pixels per dp, used to turn the sensitivity setting into a pixel threshold.
    val density = LocalDensity.current.density
    ScreenColumn {
        SectionTitle("TOUCHPAD", if (settings.gestures) "Swipe to move · Tap for OK" else "Tap for OK · Turn on gestures in Devices to swipe")
        // The tap handler never restarts. The drag handler restarts when gestures, sensitivity or
        // density change, so onDragEnd reads current values.
        Box(
            Modifier.fillMaxWidth().height(220.dp)
                .background(Color(0xff1b2931), RoundedCornerShape(24.dp))
                .semantics { contentDescription = "Touchpad" }
                .pointerInput(Unit) { detectTapGestures(onTap = { scope.launch { sendTouchpadKey(vm, RemoteKey.OK) } }) }
                .pointerInput(settings.gestures, settings.sensitivity, density) {
                    // One swipe sends one direction once its distance passes the sensitivity in dp.
                    // With gestures off a swipe is still taken here, so the tap detector never sends it as OK.
                    var travel = Offset.Zero
                    // travel sums every drag delta, and only the total at the end counts. With
                    // sensitivity 48 dp at density 2.5, the threshold is 120 px, and
                    // GestureNavigation.direction gets the total and that threshold. A null
                    // result, or gestures turned off, sends nothing.
                    detectDragGestures(
                        onDragStart = { travel = Offset.Zero },
                        onDragEnd = {
                            GestureNavigation.direction(travel.x, travel.y, settings.sensitivity * density)
                                ?.takeIf { settings.gestures }?.let { key -> scope.launch { sendTouchpadKey(vm, key) } }
                        },
                    ) { change, drag -> change.consume(); travel += drag }
                },
        )
        // Scroll and click at the TV cursor next to the pad, under the same rule as the trackball.
        val bluetooth by vm.bluetooth.state.collectAsStateWithLifecycle()
        val diagnostics by vm.bluetooth.diagnostics.collectAsStateWithLifecycle()
        // The pad's scroll and click buttons are enabled only when Bluetooth is connected and the
        // diagnostics protocol equals REPORT. Any other value disables all four.
        val ready = bluetooth.isConnected && diagnostics.protocol == "REPORT"
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Scroll up passes 1 and scroll down passes -1; the last TextButton passes true to
            // clickPointer for the right click.
            IconButton(onClick = { vm.scrollPointer(1) }, enabled = ready, content = ComposableSingletonsTrackballUiKt.scrollUpIcon)
            IconButton(onClick = { vm.scrollPointer(-1) }, enabled = ready, content = ComposableSingletonsTrackballUiKt.scrollDownIcon)
            TextButton(onClick = { vm.clickPointer() }, enabled = ready, content = ComposableSingletonsTrackballUiKt.clickLabel)
            TextButton(onClick = { vm.clickPointer(true) }, enabled = ready, content = ComposableSingletonsTrackballUiKt.rightClickLabel)
        }
        TrackballPanel(vm, settings, openDevices)
    }
}

@Composable
private fun KeyboardScreen(vm: RemoteViewModel) {
    val scope = rememberCoroutineScope()
    var text by rememberSaveable { mutableStateOf("") }
    ScreenColumn {
        SectionTitle("KEYBOARD", "Open a text field on the TV, then type here.")
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("Text for the TV") }, minLines = 3)
        // Counts characters as typed, e.g. 'Hello' shows 5 / 4096.
        Text("${text.length} / 4096 characters", color = Quiet, style = MaterialTheme.typography.bodySmall)
        // Disabled only for empty text; whitespace alone still sends.
        Button(onClick = { vm.sendText(text) }, enabled = text.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Text("Send text") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Delete and Enter go as remote keys through sendScreenKey, separately from the text.
            OutlinedButton(onClick = { scope.launch { sendScreenKey(vm, RemoteKey.DELETE) } }) { Text("Delete") }
            OutlinedButton(onClick = { scope.launch { sendScreenKey(vm, RemoteKey.ENTER) } }) { Text("Enter") }
        }
    }
}

@Composable
private fun DevicesScreen(
    vm: RemoteViewModel,
    settings: PhoneSettings,
    onStartBluetooth: () -> Unit,
    onStartPairingAgent: () -> Unit,
    onExportBluetoothReport: () -> Unit,
) {
    // Seeded once from the saved last host and port; later settings changes do not overwrite typed
    // values.
    val ip = rememberSaveable { mutableStateOf(settings.lastHost) }
    val port = rememberSaveable { mutableStateOf(settings.lastPort.toString()) }
    val code = rememberSaveable { mutableStateOf("") }
    // These flows are held as State objects rather than read here, and they are passed whole to
    // DevicesColumnContent.
    val busy = vm.busy.collectAsStateWithLifecycle()
    val wifi = vm.wifi.state.collectAsStateWithLifecycle()
    val discovery = vm.wifi.discoveryMessage.collectAsStateWithLifecycle()
    val devices = vm.wifi.discoveredDevices.collectAsStateWithLifecycle()
    // Starts false until pairing emits. Unlike the lifecycle-aware collectors, it collects
    // whenever the screen is composed, whatever the lifecycle state.
    val pairing = vm.pairing.collectAsState(false)
    val details = vm.wifi.details.collectAsStateWithLifecycle()
    val bluetooth by vm.bluetooth.state.collectAsStateWithLifecycle()
    val sessionActive by vm.bluetoothSessionActive.collectAsStateWithLifecycle()
    val hosts by vm.bluetooth.hosts.collectAsStateWithLifecycle()
    var sizeSheet by rememberSaveable { mutableStateOf(false) }
    // The typed address names the TV; a discovered or paired TV at the same address lends its name.
    val host = ip.value.trim()
    // Null for any text that is not a whole number, e.g. '80a'.
    val portNumber = port.value.toIntOrNull()
    // Null when the address is blank or the port is unreadable. Otherwise it is the first
    // discovered, then paired, TV that matches both host and port; failing that, a TvDevice built
    // from the typed host twice and the port.
    val endpoint = if (host.isEmpty() || portNumber == null) null else
        (devices.value + vm.wifi.pairedDevices()).firstOrNull { it.host == host && it.port == portNumber }
            ?: TvDevice(host, host, portNumber)
    // Remembered by endpoint alone, so a new endpoint builds a new content lambda. The other
    // arguments are the same holder objects on every pass.
    val wifiContent = remember(endpoint) {
        DevicesColumnContent(vm, ip, code, busy, wifi, discovery, devices, port, endpoint, pairing, details)
    }
    ScreenColumn {
        SectionTitle("DEVICES", "Keys go to the preferred link when it is connected.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // COMPANION is filtered out, so only the other kinds get a chip. Each chip writes its
            // kind as the preferred transport, and any kind but WIFI is labelled Bluetooth.
            TransportKind.entries.filter { it != TransportKind.COMPANION }.forEach { kind ->
                FilterChip(
                    selected = settings.preferredTransport == kind,
                    onClick = { vm.updateSettings { it.copy(preferredTransport = kind) } },
                    label = { Text(if (kind == TransportKind.WIFI) "Prefer Wi-Fi" else "Prefer Bluetooth") },
                )
            }
        }
        SectionTitle("WI-FI REMOTE", wifi.value.deviceName ?: "No TV connected")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { wifiContent(this) }
        SectionTitle("BLUETOOTH REMOTE", bluetooth.message)
        if (sessionActive) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // stopSessionAction(vm) runs during composition, and its result is the click
                // handler; bondedHostsRefresh below works the same way.
                OutlinedButton(onClick = stopSessionAction(vm)) { Text("Stop Bluetooth") }
                OutlinedButton(onClick = onStartPairingAgent) { Text("Make phone visible") }
            }
        } else {
            Button(onClick = onStartBluetooth, content = ComposableSingletonsTrackballUiKt.connectBluetoothLabel)
        }
        // Each host the Bluetooth client lists gets a button that connects by that host's address.
        hosts.forEach { tv ->
            OutlinedButton(onClick = { vm.connectBluetooth(tv.address) }, modifier = Modifier.fillMaxWidth()) { HidHostLabel(tv) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = bondedHostsRefresh(vm.bluetooth)) { RefreshTvAvailabilityLabel() }
            TextButton(onClick = onExportBluetoothReport) { Text("Export Bluetooth diagnostics") }
        }
        SectionTitle("TV COMPANION", "Start a secure session in the companion on the TV, then pair it here.")
        // Gets the trimmed typed address, so pairing stays disabled until the Wi-Fi field holds
        // one.
        CompanionSection(vm, host)
        SectionTitle("PC DISPLAY BRIDGE", "Changes the TV's viewing size through a paired PC.")
        OutlinedButton(onClick = { sizeSheet = true }) { SetUpPcDisplayBridgeLabel() }
        PhoneSettingsSection(vm, settings)
    }
    // Opens the same ScreenSizeSheet as the Remote screen, on the shared displayBridge; the
    // trailing lambda closes it.
    if (sizeSheet) ScreenSizeSheet(vm.displayBridge) { sizeSheet = false }
}

@Composable
private fun PhoneSettingsSection(vm: RemoteViewModel, settings: PhoneSettings) = DisclosureSection("Phone settings") {
    // Each toggle applies its change function to the current settings with the new switch value.
    // The label also names the switch for screen readers.
    @Composable
    fun Toggle(label: String, value: Boolean, change: (PhoneSettings, Boolean) -> PhoneSettings) =
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            Switch(value, { on -> vm.updateSettings { change(it, on) } }, Modifier.semantics { contentDescription = label })
        }
    Toggle("Haptics", settings.haptics) { s, on -> s.copy(haptics = on) }
    Toggle("Keep screen awake", settings.awake) { s, on -> s.copy(awake = on) }
    Toggle("Touchpad gestures", settings.gestures) { s, on -> s.copy(gestures = on) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The chip whose name equals the saved layout shows as selected; the key height in
        // PressKey checks only for Compact.
        listOf("Comfort", "Compact").forEach { layout ->
            FilterChip(settings.layout == layout, { vm.updateSettings { it.copy(layout = layout) } }, label = { Text(layout) })
        }
    }
    // A local copy keyed on the saved value. Dragging updates only the copy and the label, the
    // setting is written once the drag ends, and a new saved value resets the copy.
    var sensitivity by remember(settings.sensitivity) { mutableStateOf(settings.sensitivity) }
    Text("Swipe distance: ${sensitivity.toInt()} dp")
    // The slider keeps values between 24 and 120 dp, and the label shows only the whole part, e.g.
    // 47.8 shows 47.
    Slider(sensitivity, { sensitivity = it }, valueRange = 24f..120f,
        onValueChangeFinished = { vm.updateSettings { it.copy(sensitivity = sensitivity) } },
        modifier = Modifier.semantics { contentDescription = "Swipe distance" })
    Text("Favourites", style = MaterialTheme.typography.labelLarge)
    settings.favorites.forEach { key ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(key.label, Modifier.weight(1f))
            // Removes this key from the saved favourites, so the picker on Remote offers it again.
            TextButton({ vm.updateSettings { it.copy(favorites = it.favorites - key) } }) { Text("Remove ${key.label}") }
        }
    }
    Text("More controls order", style = MaterialTheme.typography.labelLarge)
    val order = MoreControlsOrder.normalize(settings.moreControlsOrder)
    order.forEachIndexed { index, key ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(key.label, Modifier.weight(1f))
            if (index > 0) TextButton({
                // Takes the key out and inserts it one place earlier, e.g. [A, B, C] at index 2
                // gives [A, C, B]. The first row has no button, so index - 1 is never negative,
                // and the whole normalized list is saved.
                vm.updateSettings { it.copy(moreControlsOrder = order.toMutableList().apply { add(index - 1, removeAt(index)) }) }
            }) { Text("Move ${key.label} up") }
        }
    }
}
