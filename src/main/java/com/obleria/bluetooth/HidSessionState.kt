package com.obleria.bluetooth

/**
 * What one Bluetooth session knows about registration and hosts. Only the controller changes it,
 * always on the main thread.
 */
internal class HidSessionState {
    /** The link of the selected host as this phone last asked for or saw it. */
    enum class Link { NONE, CONNECTING, CONNECTED, DISCONNECTED }

    var active = false
        private set
    var registered = false
        private set
    var connectedAddress: String? = null
        private set
    var selectedAddress: String? = null
        private set
    var selectedLink = Link.NONE
    var reconnectEnabled = false
    /** Set when the selected TV dropped a connection it was asked for; cleared by selecting it again. */
    var bondRepairRequired = false

    /** The selected host while a connect request may be sent to it. */
    val connectableAddress: String?
        get() = selectedAddress.takeIf { active && registered && connectedAddress == null && !bondRepairRequired }

    /** A new session starts from the saved host and reconnect choice. */
    fun start(lastHost: String?, reconnect: Boolean) {
        active = true
        registered = false
        connectedAddress = null
        selectedAddress = lastHost
        selectedLink = Link.NONE
        reconnectEnabled = reconnect && lastHost != null
        bondRepairRequired = false
    }

    fun stop() {
        active = false
        registered = false
        connectedAddress = null
        selectedLink = Link.NONE
    }

    /** Losing registration also loses the connection, since Android drops it with the app. */
    fun registration(registered: Boolean) {
        this.registered = registered
        if (!registered) connected(null)
    }

    fun select(address: String) {
        selectedAddress = address
        selectedLink = Link.CONNECTING
        reconnectEnabled = true
        bondRepairRequired = false
    }

    fun connected(address: String?) {
        connectedAddress = address
        if (address != null && address == selectedAddress) selectedLink = Link.CONNECTED
        else if (address == null && selectedLink == Link.CONNECTED) selectedLink = Link.DISCONNECTED
    }

    /** A host the TV unplugged is no longer selected or connected. */
    fun forget(address: String) {
        if (connectedAddress == address) connectedAddress = null
        if (selectedAddress == address) {
            selectedAddress = null
            selectedLink = Link.NONE
            reconnectEnabled = false
            bondRepairRequired = false
        }
    }
}
