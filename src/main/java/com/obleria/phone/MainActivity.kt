/*
 * Hosts the Compose remote screen and walks the user through Bluetooth setup. The steps are: grant
 * permissions, switch the adapter on, optionally allow notifications, start the model's Bluetooth
 * session, then wait for registration and make the phone discoverable. Every system dialog returns
 * through an activity-result launcher that calls continueBluetoothSetup again, and the progress
 * flags go into the saved-instance bundle so a recreated activity resumes. A combined flow from
 * the model ends the wait on registration, error or stop, and a 90-second timer cancels a stalled
 * wait. The activity also gates microphone actions on RECORD_AUDIO, runs on-device voice
 * recognition, exports JSON reports and shares recordings.
 */
package com.obleria.phone

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obleria.bluetooth.HidRemoteController
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private val model: RemoteViewModel by viewModels()
    private var recognizer: SpeechRecognizer? = null
    /**
     * Holds the action deferred while RECORD_AUDIO is being requested; the result callback clears
     * it whether or not permission was granted.
     */
    private var micAction: (() -> Unit)? = null
    /**
     * True from beginBluetoothSetup until registration succeeds or cancelBluetoothSetup runs;
     * while true, further taps on the connect buttons are ignored.
     */
    private var bluetoothSetupRequested = false
    /**
     * Set once startBluetoothSession has been called; from then on continueBluetoothSetup returns
     * early and only the flow collector or the timeout can finish setup.
     */
    private var awaitingRegistration = false
    /**
     * Set when setup must continue but the activity is below STARTED; onStart picks it up.
     */
    private var continueSetupOnStart = false
    /**
     * Lets the collector tell a session that has not started yet from one that started and then
     * stopped; only the second case cancels.
     */
    private var setupSessionWasActive = false
    /**
     * Makes the notification request happen at most once per setup, so a denial cannot loop back
     * into another request.
     */
    private var notificationAsked = false
    /**
     * Empty means no system Bluetooth screen is pending; otherwise "enable" or "discoverable"
     * tells the result callback which screen returned.
     */
    private var bluetoothSystemAction = ""
    private var setupTimeout: Job? = null
    /**
     * One snapshot of the four session signals, so the collector decides on consistent values.
     */
    private data class BluetoothReady(
        val active: Boolean,
        val registered: Boolean,
        val connected: Boolean,
        val error: String?
    )
    private val bluetoothPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        /**
         * Rechecks every required permission rather than reading the result map, so a partial
         * grant cancels setup.
         */
        if (hasBluetoothPermissions()) continueBluetoothSetup()
        else cancelBluetoothSetup("Allow Nearby devices to connect by Bluetooth. Wi-Fi can be used without that permission.")
    }
    /**
     * The grant result is ignored: setup continues either way, and notificationAsked stops a
     * second request.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { continueBluetoothSetup() }
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) micAction?.invoke() else model.message("Microphone permission was denied; remote buttons still work.")
        micAction = null
    }
    /**
     * The tag is read and cleared before branching, so a later launch starts from a clean state;
     * bonded hosts are refreshed because pairing may have happened in the system screen.
     */
    private val bluetoothSystem = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val action = bluetoothSystemAction
        bluetoothSystemAction = ""
        model.bluetooth.refreshBondedHosts()
        if (action == "enable") {
            if (bluetoothEnabled()) continueBluetoothSetup()
            else cancelBluetoothSetup("Bluetooth is still off. Tap Connect Bluetooth when you are ready.")
        } else if (action == "discoverable") {
            // For a discoverable request the system returns the visibility duration as the result
            // code when the user accepts, and zero when the user cancels.
            if (it.resultCode > 0) {
                model.message("Phone visible. On the TV, open Pair accessory and select your phone.")
            } else {
                model.message("Phone visibility was cancelled. You can still select an already paired TV.")
            }
        }
    }
    private val exportReport = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> uri?.let { writeReport(it, model.reportText()) } }
    /**
     * The report is read when the file is written, not when the picker opened; if the model no
     * longer holds it, nothing is written.
     */
    private val exportTvReport = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        uri?.let { target ->
            model.companionReport.value?.let { writeReport(target, it) }
                ?: model.message("The TV report session was lost. Read the report again before exporting.")
        }
    }
    private val exportBluetoothReport = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> uri?.let { writeReport(it, model.bluetoothReportText()) } }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With a null bundle, as on a fresh start, the comparison yields false, so every restored
        // flag defaults to off.
        bluetoothSetupRequested = savedInstanceState?.getBoolean("bluetoothSetupRequested") == true
        awaitingRegistration = savedInstanceState?.getBoolean("awaitingRegistration") == true
        setupSessionWasActive = savedInstanceState?.getBoolean("setupSessionWasActive") == true
        notificationAsked = savedInstanceState?.getBoolean("notificationAsked") == true
        bluetoothSystemAction = savedInstanceState?.getString("bluetoothSystemAction").orEmpty()
        // Advances or ends a pending Bluetooth setup as the session state changes.
        lifecycleScope.launch {
            // Collection stops in the background and restarts on return; combine re-emits the
            // latest values, so a registration that happened while stopped is still handled.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                combine(
                    model.bluetoothSessionActive,
                    model.bluetooth.registered,
                    model.bluetooth.state,
                    model.bluetoothSessionError
                ) { active, registered, state, error ->
                    BluetoothReady(active, registered, state.isConnected, error)
                }.collect { ready ->
                    if (!bluetoothSetupRequested || !awaitingRegistration) return@collect
                    // Latched rather than copied, so a later inactive emission can be recognised
                    // as a stop.
                    if (ready.active) setupSessionWasActive = true
                    when {
                        // An error wins over every other case, even if the session also reports
                        // registered.
                        ready.error != null -> cancelBluetoothSetup(ready.error)
                        !ready.active && setupSessionWasActive -> cancelBluetoothSetup(
                            "Bluetooth stopped. Tap Connect Bluetooth to try again."
                        )
                        // Clearing both flags makes later emissions return early; the phone is
                        // made discoverable only when no host is connected yet.
                        ready.active && ready.registered -> {
                            awaitingRegistration = false
                            bluetoothSetupRequested = false
                            setupTimeout?.cancel()
                            if (!ready.connected) {
                                launchBluetoothSystem(
                                    HidRemoteController.discoverableIntent(),
                                    "discoverable"
                                )
                            }
                        }
                    }
                }
            }
        }
        // The timer Job does not survive recreation, so a restored wait gets a fresh full 90
        // seconds.
        if (awaitingRegistration) startSetupTimeout()
        setContent {
            // All three Bluetooth callbacks share beginBluetoothSetup, whose guards decide whether
            // anything starts.
            ObleRiaApp(
                model = model,
                onEnableBluetooth = ::beginBluetoothSetup,
                onStartBluetooth = ::beginBluetoothSetup,
                onStartPairingAgent = ::beginBluetoothSetup,
                onVoice = { withMicrophone(::startVoice) },
                onRecordAssistant = { withMicrophone { model.record(::shareRecording) } },
                onExportReport = {
                    exportReport.launch("ObleRia-phone-diagnostics-${System.currentTimeMillis()}.json")
                },
                onExportCompanionReport = {
                    model.readCompanionReport {
                        // The file picker opens only in the callback, after the TV report has been
                        // read into the model.
                        exportTvReport.launch(
                            "ObleRia-TV-diagnostics-${System.currentTimeMillis()}.json"
                        )
                    }
                },
                onExportBluetoothReport = {
                    exportBluetoothReport.launch(
                        "ObleRia-Bluetooth-${System.currentTimeMillis()}.json"
                    )
                }
            )
        }
    }

    /**
     * The model is moved to the foreground before any deferred setup step runs.
     */
    override fun onStart() { super.onStart(); model.foreground()
        if (continueSetupOnStart) {
            continueSetupOnStart = false
            continueBluetoothSetup()
        }
    }
    /**
     * Speech is cancelled on stop, but the recognizer object is kept until onDestroy.
     */
    override fun onStop() { recognizer?.cancel(); model.background(); super.onStop() }
    override fun onDestroy() { recognizer?.destroy(); recognizer = null; super.onDestroy() }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("bluetoothSetupRequested", bluetoothSetupRequested)
        outState.putBoolean("awaitingRegistration", awaitingRegistration)
        outState.putBoolean("setupSessionWasActive", setupSessionWasActive)
        outState.putBoolean("notificationAsked", notificationAsked)
        outState.putString("bluetoothSystemAction", bluetoothSystemAction)
        super.onSaveInstanceState(outState)
    }

    /**
     * When the required list is empty, all() returns true and no request is made.
     */
    private fun hasBluetoothPermissions() = HidRemoteController.requiredPermissions().all {
        checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    private fun bluetoothEnabled(): Boolean {
        if (!hasBluetoothPermissions()) return false
        // Adapter access can throw without Bluetooth permission; any exception counts as Bluetooth
        // off.
        return runCatching {
            getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
        }.getOrDefault(false)
    }

    private fun beginBluetoothSetup() {
        // Example: if a host is connected and the session is active, the call returns at once; it
        // also returns while a system Bluetooth screen is open.
        if (bluetoothSetupRequested || bluetoothSystemAction.isNotEmpty() ||
            (model.bluetooth.state.value.isConnected && model.bluetoothSessionActive.value)
        ) return
        bluetoothSetupRequested = true
        setupSessionWasActive = false
        notificationAsked = false
        continueBluetoothSetup()
    }

    private fun continueBluetoothSetup() {
        // Re-entry from result callbacks stops here once the session has started or setup was
        // cancelled.
        if (!bluetoothSetupRequested || awaitingRegistration) return
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            continueSetupOnStart = true
            return
        }
        if (!hasBluetoothPermissions()) {
            bluetoothPermissions.launch(HidRemoteController.requiredPermissions())
            return
        }
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null) {
            cancelBluetoothSetup("This phone has no Bluetooth radio. Use the separate Wi-Fi remote option.")
            return
        }
        if (!bluetoothEnabled()) {
            launchBluetoothSystem(HidRemoteController.enableBluetoothIntent(), "enable")
            return
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= 33 && !notificationAsked &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationAsked = true
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }

        // Set before the call so that a failure, which runs cancelBluetoothSetup, clears it again
        // and no timeout is started.
        awaitingRegistration = true
        model.startBluetoothSession().onFailure {
            cancelBluetoothSetup(it.message ?: "Could not start Bluetooth remote mode.")
        }
        if (awaitingRegistration) startSetupTimeout()
    }

    private fun launchBluetoothSystem(intent: Intent, action: String) {
        bluetoothSystemAction = action
        // Launching can throw when no activity handles the intent; the tag is cleared so
        // beginBluetoothSetup is not blocked afterwards.
        runCatching { bluetoothSystem.launch(intent) }.onFailure {
            bluetoothSystemAction = ""
            cancelBluetoothSetup(it.message ?: "Bluetooth settings are unavailable.")
        }
    }

    private fun startSetupTimeout() {
        // Only one timer runs at a time.
        setupTimeout?.cancel()
        setupTimeout = lifecycleScope.launch {
            delay(90_000)
            if (awaitingRegistration) {
                // Fires only if registration has not arrived in 90 000 ms; success has already
                // cancelled this Job.
                cancelBluetoothSetup(
                    "Bluetooth remote mode is not ready yet. Open Bluetooth diagnostics to see the result, then retry."
                )
            }
        }
    }

    /**
     * Resets setup flags only; the model's session and any pending system screen are left as they
     * are.
     */
    private fun cancelBluetoothSetup(message: String) {
        bluetoothSetupRequested = false
        awaitingRegistration = false
        continueSetupOnStart = false
        setupTimeout?.cancel()
        model.message(message)
    }

    private fun writeReport(uri: Uri, report: String) {
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // A null stream turns into an exception, so the failure message is shown
                    // instead of a false success.
                    contentResolver.openOutputStream(uri)?.bufferedWriter()?.use { it.write(report) }
                        ?: error("The selected provider did not open an output file.")
                }
            }.onSuccess { model.message("Diagnostic report exported.") }
                .onFailure { model.message("Export failed: ${it.message}") }
        }
    }

    private fun withMicrophone(action: () -> Unit) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) action()
        else { micAction = action; micPermission.launch(Manifest.permission.RECORD_AUDIO) }
    }

    private fun startVoice() {
        // The on-device recognizer API exists only from API 31.
        if (Build.VERSION.SDK_INT < 31 || !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
            model.message("On-device speech recognition is unavailable. Install the English offline speech model in phone settings, or use buttons."); return
        }
        // Any previous recognizer is destroyed so that only one listener delivers results.
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this).apply {
            setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) { model.message("Listening on this phone. Say an English command.") }
                override fun onError(error: Int) { model.message("Speech recognition stopped ($error). Check the English offline speech model, then retry.") }
                override fun onResults(results: Bundle?) {
                    // Only the first hypothesis is used, matching the one-result request below.
                    results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let(model::voice)
                }
                override fun onBeginningOfSpeech() = Unit; override fun onRmsChanged(rmsdB: Float) = Unit
                override fun onBufferReceived(buffer: ByteArray?) = Unit; override fun onEndOfSpeech() = Unit
                override fun onPartialResults(partialResults: Bundle?) = Unit; override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })
            startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1))
        }
    }

    private fun shareRecording(file: File) {
        // The authority must match a FileProvider declared for this package, and the file must lie
        // under its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        // The read-grant flag lets the chosen app open the content URI without storage permission.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("audio/wav")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Export microphone recording"))
    }
}
