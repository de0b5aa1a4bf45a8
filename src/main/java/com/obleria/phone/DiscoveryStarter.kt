/*
 * Wraps the remote's startDiscovery as a no-argument callback bound to that remote.
 */
package com.obleria.phone

import com.obleria.network.AndroidTvRemote

internal fun discoveryStarter(remote: AndroidTvRemote): () -> Unit = remote::startDiscovery
