/*
 * Wraps the view model's stopBluetoothSession as a no-argument callback bound to it.
 */
package com.obleria.phone

internal fun stopSessionAction(vm: RemoteViewModel): () -> Unit = vm::stopBluetoothSession
