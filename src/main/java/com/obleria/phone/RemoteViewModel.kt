/*
 * Collects the phone remote's state and actions for the screens. Key presses, text, app launches
 * and pointer input go through RemoteRepository, which sends each to the Wi-Fi or Bluetooth
 * transport. Wi-Fi connecting and pairing go straight to the Wi-Fi remote. Each action returns a
 * Result, and report() turns a failure into text on messages. Work runs in viewModelScope, and
 * connect and the two pairing steps hold busy while they run. pair must run before finishPairing,
 * because pairingDevice carries the TV from one to the other so it can be remembered.
 */
package com.obleria.phone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obleria.audio.CalibrationStore
import com.obleria.bluetooth.HidRemoteController
import com.obleria.core.RemoteRepository
import com.obleria.core.VoiceAction
import com.obleria.core.VoiceCommands
import com.obleria.model.AppShortcut
import com.obleria.model.ConnectionState
import com.obleria.model.RemoteKey
import com.obleria.model.TvDevice
import com.obleria.network.AndroidTvRemote
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Joins the Wi-Fi and Bluetooth transports, the phone's settings and the companion, display
 * bridge and lab parts for the screens. Failures reach the user through [message].
 */
class RemoteViewModel(app: Application) : AndroidViewModel(app) {
    val wifi = AndroidTvRemote(app, viewModelScope)
    /**
     * BluetoothRemoteSession.get hands out a session kept in a static field, so it outlives this
     * view model, and onCleared leaves it running.
     */
    private val bluetoothSession = BluetoothRemoteSession.get(app)
    val bluetooth: HidRemoteController = bluetoothSession.controller
    val repository = RemoteRepository(wifi, bluetooth)
    private val preferences = PhonePreferences(app)
    /**
     * Because of Eagerly, collection starts at once, and settings.value is the default
     * PhoneSettings() until the first stored value arrives.
     */
    val settings: StateFlow<PhoneSettings> =
        preferences.flow.stateIn(viewModelScope, SharingStarted.Eagerly, PhoneSettings())
    /**
     * updateSettings holds this lock so that each read-change-save cycle finishes before the next
     * one reads.
     */
    private val settingsChanges = Mutex()
    // The TV that the current pairing started with; finishPairing stores it as the last TV.
    private var pairingDevice: TvDevice? = null

    /** The state of the transport that keys go to now, as RemoteRepository.active() picks it. */
    val active: StateFlow<ConnectionState> =
        combine(wifi.state, bluetooth.state, repository.preference) { _, _, _ -> repository.active().state.value }
            .stateIn(viewModelScope, SharingStarted.Eagerly, repository.active().state.value)
    /**
     * Holds only the latest text. A new message replaces one the UI hasn't shown yet, and setting
     * the same string twice in a row emits no second update.
     */
    private val mutableMessage = MutableStateFlow<String?>(null)
    val messages: StateFlow<String?> = mutableMessage.asStateFlow()
    /**
     * launchBusy sets this flag. It is a single flag, not a count, so it goes false when any busy
     * operation ends.
     */
    val busy = MutableStateFlow(false)
    /**
     * The pairing phase is derived from the Wi-Fi remote's connection state.
     */
    val pairing = PairingPhaseFlow(wifi.state)

    val bluetoothSessionActive: StateFlow<Boolean> = bluetoothSession.active
    val bluetoothSessionError: StateFlow<String?> = bluetoothSession.error

    val companion = CompanionClient()
    /**
     * Each of these getters reads the companion's property on every access instead of keeping a
     * copy.
     */
    val companionInfo get() = companion.info
    internal val videoState get() = companion.videoState
    val companionReport get() = companion.report
    val displayBridge = DisplayBridgeSession(viewModelScope)
    val calibrationStore = CalibrationStore(app)
    /**
     * Loaded from the store once, when the view model is created, and read by reportText.
     */
    val calibrations = MutableStateFlow(calibrationStore.load())
    /**
     * record() sets this and clears it, and uses it to drop a second call made while one is
     * running.
     */
    val recording = MutableStateFlow(false)

    // Trackball motion is coalesced and clicks follow it, both through the repository's cursor
    // rules.
    private val pointer = PointerDispatcher(
        viewModelScope,
        connected = { bluetooth.state.value.isConnected },
        sendMotion = { motion -> repository.movePointer(motion.dx, motion.dy, motion.wheel).report() },
        sendClick = { secondary -> repository.clickPointer(secondary).report() },
    )

    init {
        // Each of these collectors is launched in viewModelScope, so it runs until the view model
        // is cleared.
        viewModelScope.launch { PreferredTransportFlow(preferences.flow).collect(PreferredTransportCollector(this@RemoteViewModel)) }
        viewModelScope.launch { bluetoothSession.error.collect(MessageCollector(this@RemoteViewModel)) }
        viewModelScope.launch { bluetooth.state.collect(StopPointerCollector(this@RemoteViewModel)) }
    }

    fun message(text: String) {
        mutableMessage.value = text
    }

    /**
     * Suspends until the repository finishes the press. It returns false after showing the failure
     * text, and openTvShortcut uses that result to decide whether to say anything more.
     */
    suspend fun key(key: RemoteKey): Boolean = repository.press(key).report()

    /**
     * Doesn't wait for the result; a failure appears only as a message.
     */
    fun sendText(text: String) = launchReported { repository.sendText(text) }

    fun launchApp(app: AppShortcut) = launchReported {
        // The success text appears only when the launch succeeds; report() shows any failure.
        repository.launchApp(app.uri).onSuccess { message("Opening ${app.name} on the TV.") }
    }

    fun connect(device: TvDevice) = launchBusy {
        wifi.connect(device).report()
        // This runs after connect returns, whatever its Result, because report()'s Boolean is not
        // checked here.
        updateSettings { it.copy(lastHost = device.host, lastPort = device.port) }
    }

    fun pair(device: TvDevice) = launchBusy {
        // Stored before pairing begins so finishPairing can read it later, even if the user types
        // the code much later.
        pairingDevice = device
        wifi.beginPairing(device).report()
    }

    fun finishPairing(code: String) = launchBusy {
        // Read before completePairing. It is null if pair never ran, and then nothing is stored as
        // the last TV.
        val device = pairingDevice
        if (wifi.completePairing(code).report()) {
            message("TV paired and connected.")
            // The paired TV is now connected, so it becomes the last TV, as connect stores it.
            device?.let { tv -> updateSettings { it.copy(lastHost = tv.host, lastPort = tv.port) } }
        }
    }

    fun voice(text: String) {
        // VoiceCommands.parse returns a key action, an app action or null. Key actions run without
        // busy, and a failure is reported inside key().
        when (val action = VoiceCommands.parse(text)) {
            is VoiceAction.Key -> viewModelScope.launch { key(action.key) }
            is VoiceAction.App -> launchApp(action.shortcut)
            null -> message("\"$text\" is not a command. Try \"volume up\", \"go home\" or \"open YouTube\".")
        }
    }

    fun movePointer(dx: Int, dy: Int) = pointer.move(dx, dy)
    /**
     * A scroll is sent as a pointer move with zero dx and dy that carries only the wheel amount.
     */
    fun scrollPointer(amount: Int) = pointer.move(0, 0, amount)
    fun clickPointer(secondary: Boolean = false) = pointer.click(secondary)
    fun cancelPointerMotion() = pointer.cancel()
    fun stopPointer() = pointer.cancel()

    /**
     * The stored set is read with first() inside the lock rather than from settings.value, because
     * settings.value can lag behind a save that just finished.
     */
    fun updateSettings(change: (PhoneSettings) -> PhoneSettings) {
        // Changes run one at a time on the stored set, so a quick second change keeps the first.
        viewModelScope.launch { settingsChanges.withLock { preferences.save(change(preferences.flow.first())) } }
    }

    /**
     * The Result goes back to the caller and is not reported here, unlike connectBluetooth below,
     * which reports a failure and returns a Boolean.
     */
    fun startBluetoothSession(): Result<Unit> = bluetoothSession.start()
    fun stopBluetoothSession() = bluetoothSession.stop()
    fun connectBluetooth(address: String) = bluetoothSession.connect(address).report()
    fun foreground() = bluetooth.refreshBondedHosts()
    fun background() = bluetoothSession.uiBackground()
    fun bluetoothReportText(): String = bluetooth.diagnosticsReport()

    override fun onCleared() {
        // The pointer is cancelled first so no coalesced motion is sent while the Wi-Fi link is
        // being shut down.
        pointer.cancel()
        wifi.stopDiscovery()
        wifi.disconnect()
    }

    /** Shows a failure's message and tells whether the operation succeeded. */
    private fun <T> Result<T>.report(): Boolean {
        // When the throwable has no message, this fixed text is shown instead.
        onFailure { message(it.message ?: "The TV did not accept the command.") }
        return isSuccess
    }

    private fun launchReported(operation: suspend () -> Result<Unit>) {
        viewModelScope.launch { operation().report() }
    }

    private fun launchBusy(operation: suspend () -> Unit) {
        viewModelScope.launch {
            busy.value = true
            // Because of finally, busy goes false even when the operation throws or the scope is
            // cancelled.
            try { operation() } finally { busy.value = false }
        }
    }
}
