/*
 * Lists the stages a connection can be in, including failure states.
 */
package com.obleria.model

enum class ConnectionPhase { 
    IDLE, DISCOVERING, CONNECTING, PAIRING, CONNECTED, RECONNECTING, 
    DISCONNECTED, UNSUPPORTED, PERMISSION_REQUIRED, ERROR 
}
