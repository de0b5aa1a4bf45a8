/*
 * Turns each connection state into true when its phase is PAIRING and false otherwise, and emits
 * one boolean per state downstream.
 */
package com.obleria.phone

import com.obleria.model.ConnectionPhase
import com.obleria.model.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

class PairingPhaseCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        downstream.emit(value.phase == ConnectionPhase.PAIRING)
    }
}
