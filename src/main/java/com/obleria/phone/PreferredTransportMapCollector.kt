/*
 * Emits the preferredTransport of each PhoneSettings value downstream; PreferredTransportFlow
 * creates one for each collection.
 */
package com.obleria.phone

import com.obleria.model.TransportKind

import kotlinx.coroutines.flow.FlowCollector

class PreferredTransportMapCollector(private val downstream: FlowCollector<TransportKind>) :
    FlowCollector<PhoneSettings> {
    override suspend fun emit(value: PhoneSettings) {
        downstream.emit(value.preferredTransport)
    }
}
