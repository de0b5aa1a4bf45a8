/*
 * Passes each non-null string from a flow to the view model's message method and drops nulls.
 */
package com.obleria.phone

import kotlinx.coroutines.flow.FlowCollector

internal class MessageCollector(private val viewModel: RemoteViewModel) :
    FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            viewModel.message(value)
        }
    }
}
