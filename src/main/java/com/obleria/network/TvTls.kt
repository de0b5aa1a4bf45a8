/*
 * Builds client TLS sockets to a TV: the client presents one RSA identity from ClientIdentity, and
 * the server is checked by TvTrust against an optional pin. Call create, then connect.
 */
package com.obleria.network

import java.net.InetSocketAddress
import java.security.PrivateKey
import java.security.SecureRandom
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509KeyManager

object TvTls {
    fun create(identity: ClientIdentity, pin: ByteArray?): SSLSocket {
        // Offers identity.alias only for key types starting with RSA; the server methods return
        // null.
        val keyManager = object : X509KeyManager {
            override fun getClientAliases(keyType: String?, issuers: Array<out java.security.Principal>?) =
                keyType?.takeIf { it.startsWith("RSA") }?.let { arrayOf(identity.alias) }
            override fun chooseClientAlias(
                keyTypes: Array<out String>?,
                issuers: Array<out java.security.Principal>?,
                socket: java.net.Socket?,
            ) = keyTypes?.firstOrNull { it.startsWith("RSA") }?.let { identity.alias }
            override fun getCertificateChain(alias: String?) =
                if (alias == identity.alias) arrayOf(identity.certificate) else null
            override fun getPrivateKey(alias: String?): PrivateKey? =
                if (alias == identity.alias) identity.privateKey else null
            override fun getServerAliases(keyType: String?, issuers: Array<out java.security.Principal>?) = null
            override fun chooseServerAlias(
                keyType: String?,
                issuers: Array<out java.security.Principal>?,
                socket: java.net.Socket?,
            ) = null
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(arrayOf<KeyManager>(keyManager), arrayOf<TrustManager>(TvTrust(pin)), SecureRandom())
        }
        return (context.socketFactory.createSocket() as SSLSocket).apply {
            useClientMode = true
            // Keeps only TLS 1.2 and 1.3 from what the socket supports; if it supports neither,
            // the list is empty and the handshake cannot proceed.
            enabledProtocols = supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
            tcpNoDelay = true
            keepAlive = true
            // Reads block for at most 15 seconds before timing out.
            soTimeout = 15_000
        }
    }

    fun connect(socket: SSLSocket, host: String, port: Int) {
        // Connecting with an 8 second limit and then an explicit handshake makes trust failures
        // from TvTrust surface here rather than on the first read or write.
        socket.connect(InetSocketAddress(host, port), 8_000)
        socket.startHandshake()
    }
}
