/*
 * Drives the client side of a TV remote session: each incoming protobuf frame goes through
 * receive, which updates the shared session state and returns the reply frames to send, while key,
 * text and appLink build outgoing frames. A configure message (field 1) must arrive before
 * activation (field 2) or start (field 40), or receive throws. The sending methods refuse to work
 * until a start message has set started. The negotiated features, the foreground app and the IME
 * and field counters from field 21 persist across calls and decide what may be sent.
 */
package com.obleria.network

import java.io.IOException

class RemoteProtocol {
    var started = false
        private set
    var details = RemoteDetails()
        private set
    // Feature bits this client asks for; the TV's offer is masked with them.
    private val requestedFeatures = 0x267
    private var configured = false
    private var imeCounter: Int? = null
    private var fieldCounter: Int? = null

    fun receive(data: ByteArray): List<ByteArray> {
        val message = ProtoMessage.parse(data)
        val responses = mutableListOf<ByteArray>()
        val configure = message.message(1)
        if (configure != null) {
            val device = configure.message(2)
            // Only offered bits that are also requested survive, e.g. an offer of 0x206 keeps
            // 0x206, which enables keys and app links but not text.
            details = details.copy(
                manufacturer = device?.string(2).orEmpty(), model = device?.string(1).orEmpty(),
                serviceVersion = device?.string(6).orEmpty(), features = configure.int(1) and requestedFeatures,
            )
            configured = true
            if (!details.supportsKeys) throw IOException("This remote service does not offer key control.")
            // The reply repeats the masked features, so the TV learns what was accepted.
            responses += ProtoWriter().message(1) {
                int(1, details.features)
                message(2) {
                    string(1, "ObleRia Remote"); string(2, "ObleRia"); int(3, 1)
                    string(4, "1"); string(5, "com.obleria.remote"); string(6, "1.0")
                }
            }.build()
        }
        message.message(2)?.let {
            if (!configured) throw IOException("Remote activation arrived before configuration")
            responses += ProtoWriter().message(2) { int(1, details.features) }.build()
        }
        // Each ping in field 8 is answered at once with field 9 carrying the same value.
        message.message(8)?.let { ping -> responses += ProtoWriter().message(9) { int(1, ping.int(1)) }.build() }
        message.message(20)?.let { app ->
            val activeApp = app.message(1)?.string(12)?.takeIf { it.isNotBlank() }
            // A different foreground app invalidates the current text field.
            if (activeApp != details.activeApp) { imeCounter = null; fieldCounter = null; details = details.copy(imeReady = false) }
            details = details.copy(activeApp = activeApp)
        }
        // The counters are echoed by text(); imeReady stays false unless text input was
        // negotiated.
        message.message(21)?.let { field -> imeCounter = field.int(1); fieldCounter = field.int(2); details = details.copy(imeReady = details.supportsText) }
        message.message(40)?.let { started ->
            if (!configured) throw IOException("Remote started before configuration")
            this.started = true; details = details.copy(powered = started.int(1) != 0)
        }
        message.message(50)?.let { volume ->
            details = details.copy(volume = volume.int(7), volumeMax = volume.int(6), muted = volume.int(8) != 0)
        }
        // This check runs last, so state changes from the same frame have already been applied,
        // but the built replies are dropped by the throw.
        if (message.has(3)) throw IOException("The TV remote service rejected a request. Reconnect and check firmware compatibility.")
        return responses
    }

    fun key(keyCode: Int): ByteArray {
        check(started && details.supportsKeys) { "Connect to the TV before sending a key." }
        // Key codes outside 1..304 are rejected before anything is built.
        require(keyCode in 1..304)
        return ProtoWriter().message(10) { int(1, keyCode); int(2, 3) }.build()
    }

    fun text(value: String): ByteArray {
        check(started && details.supportsText && details.imeReady) {
            "Open a supported text field on the TV first. Its remote service must offer IME text input."
        }
        // Length counts UTF-16 code units, so the 4096 limit applies to chars, not code points.
        require(value.isNotEmpty() && value.length <= 4096) { "Enter between 1 and 4096 characters." }
        val ime = checkNotNull(imeCounter)
        val field = checkNotNull(fieldCounter)
        // Cursor position after the inserted text.
        val marker = value.lastIndex
        return ProtoWriter().message(21) {
            int(1, ime); int(2, field)
            message(3) { int(1, 1); message(2) { int(1, marker); int(2, marker); string(3, value) } }
        }.build()
    }

    fun appLink(uri: String): ByteArray {
        check(started && details.supportsAppLinks) { "This TV remote service has not enabled app links." }
        require(uri.length in 1..2048 && uri.matches(Regex("[a-zA-Z][a-zA-Z0-9+.-]*:.*"))) {
            "Enter a valid app link with a scheme."
        }
        return ProtoWriter().message(90) { string(1, uri) }.build()
    }
}
