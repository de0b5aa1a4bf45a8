/*
 * Decides whether a TV's TLS certificate is accepted: only the first certificate in the chain is
 * checked, for its validity dates, for an RSA key of at least 2048 bits and, when a pin is given,
 * for a matching key pin.
 */
package com.obleria.network

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import javax.net.ssl.X509TrustManager

class TvTrust(private val expectedPin: ByteArray?) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?): Unit =
        throw CertificateException("Client authentication is not provided by this trust manager")

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val certificate = chain?.firstOrNull() ?: throw CertificateException("The TV did not provide an identity")
        // Throws if the certificate is expired or not yet valid.
        certificate.checkValidity()
        val key = certificate.publicKey as? RSAPublicKey
            ?: throw CertificateException("This TV pairing protocol requires RSA identity keys")
        if (key.modulus.bitLength() < 2048) throw CertificateException("The TV identity key is too weak")
        val pin = expectedPin
        // A null pin accepts any key that passes the checks above; a pin mismatch throws
        // TvIdentityChangedException.
        if (pin != null && !PairingCrypto.pinsMatch(pin, PairingCrypto.pin(key.encoded)))
            throw TvIdentityChangedException()
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
