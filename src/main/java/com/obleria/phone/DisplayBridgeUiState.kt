/*
 * Immutable UI state for the display bridge, whose defaults describe an unconfigured, idle screen.
 */
package com.obleria.phone

data class DisplayBridgeUiState(
    val configured: Boolean = false,
    val verified: Boolean = false,
    val busy: Boolean = false,
    val snapshot: DisplayBridgeSnapshot? = null,
    val message: String? = null
)
