/*
 * Holds the pairing with the PC display bridge and the sheet's state. Each call returns at once;
 * the request runs in the given scope, and a newer request cancels the one still running.
 */
package com.obleria.phone

import com.obleria.model.VirtualScreenSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DisplayBridgeSession(private val scope: CoroutineScope) {
    private val client = DisplayBridgeClient()
    private var pairing: DisplayBridgePairing? = null
    private var job: Job? = null
    private val mutableState = MutableStateFlow(DisplayBridgeUiState())
    val state: StateFlow<DisplayBridgeUiState> = mutableState.asStateFlow()

    /** Without a pairing there is nothing to ask, and the state stays as it is. */
    fun refresh() = request(null)

    fun setSize(size: VirtualScreenSize) = request(size)

    /**
     * Returns false and shows the pairing's own message when a field is refused; otherwise keeps
     * the pairing and checks the TV at once.
     */
    fun connect(address: String, fingerprint: String, token: String): Boolean {
        val created = try {
            DisplayBridgePairing.create(address, fingerprint, token)
        } catch (error: IllegalArgumentException) {
            mutableState.update { it.copy(message = error.message) }
            return false
        }
        job?.cancel()
        pairing = created
        mutableState.value = DisplayBridgeUiState(configured = true)
        refresh()
        return true
    }

    fun disconnect() {
        job?.cancel()
        pairing = null
        mutableState.value = DisplayBridgeUiState()
    }

    // A failure clears the snapshot, so the sheet shows the message instead of a stale size.
    private fun request(size: VirtualScreenSize?) {
        val current = pairing ?: return
        job?.cancel()
        mutableState.update { it.copy(busy = true, message = null) }
        job = scope.launch {
            val result = runCatching { client.request(current, size) }
            val snapshot = result.getOrNull()
            val message = result.exceptionOrNull()?.let(::displayBridgeError)
            mutableState.update {
                it.copy(verified = snapshot != null, busy = false, snapshot = snapshot, message = message)
            }
        }
    }
}
