/*
 * Extensions on RemoteViewModel that talk to the TV companion through CompanionClient: pairing,
 * reading video state and the report, applying a video preset and opening TV shortcuts. Each one
 * launches in viewModelScope and turns its Result into a message. A shortcut command that succeeds
 * ends the companion session through companion.ended, so any later request needs a new pairing.
 */
package com.obleria.phone

import androidx.lifecycle.viewModelScope
import com.obleria.model.RemoteKey
import com.obleria.model.TvShortcut
import com.obleria.model.VideoPreset
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Pairs the companion's secure session with the code the TV companion shows. */
fun RemoteViewModel.pairCompanion(host: String, code: String) {
    viewModelScope.launch {
        // On success the session is ready, and the message warns that opening settings or an app
        // ends it.
        companion.pair(host, code)
            .onSuccess { message("TV companion paired. Opening TV settings or an app ends this session.") }
            .onFailure { message(it.message ?: "Companion pairing failed.") }
    }
}

fun RemoteViewModel.refreshVideoState() {
    viewModelScope.launch { companion.refresh().onFailure { message(it.message ?: "Companion status failed.") } }
}

fun RemoteViewModel.applyVideoPreset(preset: VideoPreset) {
    viewModelScope.launch {
        companion.request("/v1/command", JSONObject().put("command", preset.command))
            .onSuccess {
                // Refreshing makes videoState show the new preset. This refresh's own failure is
                // not reported here.
                companion.refresh()
                message(
                    when {
                        // OFF is checked first, so it always gets the turned-off text whatever its
                        // canOverlay flag is.
                        preset == VideoPreset.OFF -> "Video tint turned off."
                        preset.canOverlay -> "${preset.label} is on. Tints turn off after 10 minutes."
                        else -> "${preset.label} selected on the TV."
                    }
                )
            }
            .onFailure { message(it.message ?: "The TV companion could not apply ${preset.label}.") }
    }
}

/**
 * All settings goes over the remote link when only that is connected; every other case asks the
 * companion, whose session ends as the settings page opens.
 */
fun RemoteViewModel.openTvShortcut(shortcut: TvShortcut) {
    viewModelScope.launch {
        // For example, if ALL is chosen while Bluetooth is connected and no companion is paired,
        // the SETTINGS key is sent. With a companion paired, the command goes to the companion
        // even when a remote link is connected.
        if (shortcut == TvShortcut.ALL && active.value.isConnected && companionInfo.value == null) {
            // key() has already shown any failure, so only success needs a message here.
            if (key(RemoteKey.SETTINGS)) message("TV settings opened.")
            return@launch
        }
        companion.request("/v1/command", JSONObject().put("command", shortcut.command))
            .onSuccess {
                val text = "${shortcut.label} opened on the TV. The companion session ended; start and pair a new one to use it again."
                // The session is marked ended with the same text the user sees.
                companion.ended(text)
                message(text)
            }
            .onFailure { message(it.message ?: "The TV could not open ${shortcut.label}.") }
    }
}

/** Reads the TV's routes and calibration profiles into companionReport, then calls [onReady]. */
fun RemoteViewModel.readCompanionReport(onReady: () -> Unit) {
    viewModelScope.launch {
        companion.request("/v1/report")
            .onSuccess {
                // The report is stored before onReady runs, so the callback can read it at once.
                companion.report.value = it
                onReady()
            }
            .onFailure { message(it.message ?: "The TV report could not be read.") }
    }
}
