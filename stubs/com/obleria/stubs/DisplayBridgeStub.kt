/*
 * Stands in for the PC display bridge, the program on a paired PC that sets the TV's screen size.
 * It serves https://<address>:8449/v1/display with its own self-signed certificate, prints that
 * certificate's SHA-256 fingerprint and a fresh 48-hex-character session token, and answers, for
 * the bearer token only, GET (the current size) and POST {"size": ..} (apply a size). A size other
 * than full is a timed preview: once it expires the bridge is back at full screen. Every request
 * is logged to stdout. DisplayBridgeHost runs it on a test host in a network namespace.
 * Run: java -cp <test class path> com.obleria.stubs.DisplayBridgeStub [preview seconds, 600]
 */
package com.obleria.stubs

import com.obleria.model.VirtualScreenSize
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONObject

object DisplayBridgeStub {
    private var size = VirtualScreenSize.FULL
    private var expiresAt: Instant? = null

    @JvmStatic
    fun main(args: Array<String>) {
        val previewSeconds = args.firstOrNull()?.toLong() ?: 600
        val random = SecureRandom()
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val now = Instant.now()
        val name = X500Name("CN=ObleRia PC display bridge")
        // The certificate names every IPv4 address of this host, as the phone checks the address
        // it dialled against it.
        val addresses = NetworkInterface.networkInterfaces().toList().flatMap { it.inetAddresses().toList() }
            .filterIsInstance<Inet4Address>()
            .map { GeneralName(GeneralName.iPAddress, it.hostAddress) }
        val certificate = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(
                name, BigInteger(64, random), Date.from(now.minus(1, ChronoUnit.DAYS)),
                Date.from(now.plus(365, ChronoUnit.DAYS)), name, keys.public
            ).addExtension(Extension.subjectAlternativeName, false, GeneralNames(addresses.toTypedArray()))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
        )
        val password = "bridge".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("bridge", keys.private, password, arrayOf(certificate))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, password) }.keyManagers
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val server = HttpsServer.create(InetSocketAddress(8449), 16)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, random) })
        server.createContext("/v1/display") { exchange -> reply(exchange, token, previewSeconds) }
        server.start()
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            .joinToString(":") { "%02X".format(it) }
        println("Fingerprint: $fingerprint")
        println("Token: $token")
        println("Listening on https://0.0.0.0:8449/v1/display")
    }

    private fun reply(exchange: HttpExchange, token: String, previewSeconds: Long) {
        val (status, answer) = synchronized(this) { answer(exchange, token, previewSeconds) }
        val body = answer.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
        println("${exchange.requestMethod} ${exchange.requestURI} from ${exchange.remoteAddress.address.hostAddress}: $status $answer")
    }

    private fun answer(exchange: HttpExchange, token: String, previewSeconds: Long): Pair<Int, JSONObject> {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return 401 to refusal("This display bridge refused the session token. Copy the token it printed.")
        }
        // A preview that has run out is over: the screen is back at full size.
        if (expiresAt?.let { !Instant.now().isBefore(it) } == true) {
            size = VirtualScreenSize.FULL
            expiresAt = null
        }
        when (exchange.requestMethod) {
            "GET" -> Unit
            "POST" -> {
                val requested = runCatching {
                    JSONObject(exchange.requestBody.readBytes().decodeToString()).getString("size")
                }.getOrNull()
                size = requested?.let(VirtualScreenSize::fromValue)
                    ?: return 400 to refusal("This display bridge has no size \"$requested\".")
                expiresAt = if (size == VirtualScreenSize.FULL) null
                else Instant.now().plusSeconds(previewSeconds).truncatedTo(ChronoUnit.SECONDS)
            }
            else -> return 405 to refusal("Use GET or POST.")
        }
        val until = expiresAt
        return 200 to JSONObject()
            .put("ok", true)
            .put("size", size.value)
            .put("message", if (until == null) "${size.label} is set." else "${size.label} preview until $until, then full screen.")
            .put("expiresAt", until?.toString() ?: JSONObject.NULL)
    }

    private fun refusal(message: String) = JSONObject().put("ok", false).put("message", message)
}
