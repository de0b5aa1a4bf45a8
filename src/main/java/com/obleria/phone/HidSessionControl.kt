/*
 * Abstracts a HID session that publishes its connection state as a StateFlow and connects by
 * address.
 */
package com.obleria.phone

import com.obleria.model.ConnectionState
import kotlinx.coroutines.flow.StateFlow

interface HidSessionControl {
    val state: StateFlow<ConnectionState>
    fun start()
    fun stop()
    fun connect(address: String)
}
