/*
 * Projects a PhoneSettings flow onto its preferredTransport values; each collect runs the upstream
 * again, and repeated values are passed on rather than filtered.
 */
package com.obleria.phone

import com.obleria.model.TransportKind

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferredTransportFlow(private val upstream: Flow<PhoneSettings>) :
    Flow<TransportKind> {
    override suspend fun collect(collector: FlowCollector<TransportKind>) {
        upstream.collect(
            PreferredTransportMapCollector(collector)
        )
    }
}
