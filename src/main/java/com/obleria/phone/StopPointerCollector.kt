/*
 * Calls stopPointer on the view model for every connection state emitted, whatever that state is.
 */
package com.obleria.phone

import com.obleria.model.ConnectionState

import kotlinx.coroutines.flow.FlowCollector

internal class StopPointerCollector(private val viewModel: RemoteViewModel) :
    FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        viewModel.stopPointer()
    }
}
