/*
 * Writes each emitted transport kind into the repository's preferred field, so the last value
 * wins.
 */
package com.obleria.phone

import com.obleria.model.TransportKind

import kotlinx.coroutines.flow.FlowCollector

internal class PreferredTransportCollector(private val viewModel: RemoteViewModel): FlowCollector<TransportKind> { override suspend fun emit(value: TransportKind) { viewModel.repository.preferred = value } }
