/*
 * Defines how remote input is sent over a connection, with the connection status exposed as a
 * StateFlow. Implementers must supply only press and disconnect. The other operations default to a
 * failed Result holding an UnsupportedOperationException, so callers check the Result instead of
 * catching.
 */
package com.obleria.core

import com.obleria.model.ConnectionState
import com.obleria.model.RemoteKey
import kotlinx.coroutines.flow.StateFlow

interface RemoteTransport {
    val state: StateFlow<ConnectionState>
    suspend fun press(key: RemoteKey): Result<Unit>

    suspend fun launchApp(uri: String): Result<Unit> = Result.failure(
        UnsupportedOperationException("App launching is unavailable on this transport."),
    )

    /**
     * Wheel defaults to zero, so callers can move the pointer without scrolling.
     */
    suspend fun movePointer(dx: Int, dy: Int, wheel: Int = 0): Result<Unit> = Result.failure(
        UnsupportedOperationException("Cursor control requires a Bluetooth mouse connection."),
    )

    suspend fun clickPointer(secondary: Boolean = false): Result<Unit> = Result.failure(
        UnsupportedOperationException("Cursor control requires a Bluetooth mouse connection."),
    )

    suspend fun sendText(text: String): Result<Unit> = Result.failure(
        UnsupportedOperationException("Text entry is unavailable on this transport."),
    )
    
    fun disconnect()
}
