/*
 * Groups an alias, a private key and an X.509 certificate into one value.
 */
package com.obleria.network

import java.security.PrivateKey
import java.security.cert.X509Certificate

data class ClientIdentity(
    val alias: String,
    val privateKey: PrivateKey,
    val certificate: X509Certificate
)
