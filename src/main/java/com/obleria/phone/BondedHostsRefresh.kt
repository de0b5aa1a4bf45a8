/*
 * Wraps the controller's refreshBondedHosts as a no-argument callback bound to that controller.
 */
package com.obleria.phone

import com.obleria.bluetooth.HidRemoteController

internal fun bondedHostsRefresh(controller: HidRemoteController): () -> Unit = controller::refreshBondedHosts
