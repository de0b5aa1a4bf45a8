// Stands in for Android's "AndroidKeyStore" provider, which Robolectric does not have. Keys live in
// memory: the RSA key pair and self-signed certificate that TvCredentials asks for through
// KeyGenParameterSpec, kept under its alias until deleted.
package com.obleria.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.security.auth.x500.X500Principal
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class StubKeyStore private constructor() : Provider("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore stand-in") {
    private val stored = ConcurrentHashMap<String, Pair<PrivateKey, X509Certificate>>()

    init {
        putService(object : Provider.Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Store()
        })
        putService(object : Provider.Service(this, "KeyPairGenerator", "RSA", Generator::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Generator()
        })
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.first
        override fun engineGetCertificate(alias: String): Certificate? = stored[alias]?.second
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        // What TvCredentials never calls is refused.
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()
        override fun engineAliases() = unsupported()
        override fun engineSize() = unsupported()
        override fun engineIsKeyEntry(alias: String) = unsupported()
        override fun engineIsCertificateEntry(alias: String) = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate) = unsupported()
        override fun engineGetCreationDate(alias: String) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
        private fun unsupported(): Nothing = throw UnsupportedOperationException("Keys are only made through KeyPairGenerator")
    }

    private inner class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("Expected a KeyGenParameterSpec")
        }
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Use a KeyGenParameterSpec")

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized" }
            val size = spec.keySize.takeIf { it > 0 } ?: 2048
            val pair = rsaKeyPair(size)
            stored[spec.keystoreAlias] = pair.private to selfSigned(
                pair, spec.certificateSubject, spec.certificateSerialNumber, spec.certificateNotBefore, spec.certificateNotAfter,
            )
            return pair
        }
    }

    companion object {
        /** Replaces any earlier copy, so each test or start begins with an empty store. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(StubKeyStore())
        }

        // Taken from the JDK's own provider, so this stand-in never answers its own request.
        internal fun rsaKeyPair(size: Int): KeyPair =
            KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(size) }.generateKeyPair()

        internal fun selfSigned(pair: KeyPair, subject: X500Principal, serial: BigInteger, notBefore: Date, notAfter: Date): X509Certificate {
            val builder = JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter, subject, pair.public)
            val signer = JcaContentSignerBuilder("SHA256withRSA").build(pair.private)
            return JcaX509CertificateConverter().getCertificate(builder.build(signer))
        }
    }
}
