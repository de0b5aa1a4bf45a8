/*
 * Turns a ConnectionState flow into a Boolean flow: each collect runs the upstream again through a
 * new PairingPhaseCollector.
 */
package com.obleria.phone

import com.obleria.model.ConnectionState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PairingPhaseFlow(private val upstream: Flow<ConnectionState>) :
    Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            PairingPhaseCollector(collector)
        )
    }
}
