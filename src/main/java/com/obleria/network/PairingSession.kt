/*
 * Runs a pairing handshake with a TV over a TLS socket, exchanging protobuf messages through
 * Frames. start() connects and makes four request and reply exchanges, then marks the session
 * ready. finish(code) must follow: it derives a secret from both RSA public keys and the code,
 * sends it, and returns PairingCrypto.pin of the TV certificate's encoded public key. send wraps
 * each body in a shared envelope, and expect reads one frame and checks its status, version and
 * field.
 */
package com.obleria.network

import com.obleria.model.TvDevice
import java.io.Closeable
import java.io.IOException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import javax.net.ssl.SSLSocket

class PairingSession(
    val device: TvDevice,
    private val identity: ClientIdentity,
    val socket: SSLSocket,
) : Closeable {
    /**
     * Set only after start's last reply and cleared after a successful finish, so each start
     * allows one finish.
     */
    private var ready = false

    fun start() {
        TvTls.connect(socket, device.host, device.port + 1)
        send(10) { it.string(1, "atvremote").string(2, "ObleRia Remote") }
        expect(11)
        // Offer the six-character code format
        send(20) {
            it.message(1) { int(1, 3).int(2, 6) }
            it.int(3, 1)
        }
        // expect(20) ensures field 20 exists, but !! still throws if that field arrived as a
        // varint instead of bytes.
        val supported = expect(20).message(20)!!.messages(2)
        // An empty option list counts as acceptance; only a non-empty list without the pair 3/6
        // aborts.
        if (supported.isNotEmpty() && supported.none { it.int(1) == 3 && it.int(2) == 6 }) {
            throw IOException("TV does not support the six-character pairing format")
        }
        send(30) {
            it.message(1) { int(1, 3).int(2, 6) }
            it.int(2, 1)
        }
        expect(31)
        ready = true
    }

    fun finish(code: String): ByteArray {
        check(ready) { "Start TV pairing first." }
        // The first peer certificate is the TV's own; a non-RSA key makes the cast below throw
        // ClassCastException.
        val peer = socket.session.peerCertificates.first() as X509Certificate
        val client = identity.certificate.publicKey as RSAPublicKey
        val server = peer.publicKey as RSAPublicKey
        val secret = PairingCrypto.secret(client, server, code)
        send(40) { it.bytes(1, secret) }
        expect(41)
        // If expect(41) throws, ready stays true and finish can be retried on the same socket.
        ready = false
        return PairingCrypto.pin(peer.publicKey.encoded)
    }

    // Every frame carries protocol version 2 (field 1) and status 200 (field 2)
    private fun send(field: Int, body: (ProtoWriter) -> Unit) {
        Frames.write(socket.outputStream, ProtoWriter().int(1, 2).int(2, 200).message(field, body).build())
    }

    /**
     * Status is checked before version and field, so a rejection is reported even when the
     * expected field is absent; a missing status reads as 0 and is reported as status 0.
     */
    private fun expect(field: Int): ProtoMessage =
        ProtoMessage.parse(Frames.read(socket.inputStream)).also { message ->
            if (message.int(2) != 200) {
                val detail = when (message.int(2)) {
                    402 -> "The TV rejected the pairing code. Restart pairing and use the new code."
                    else -> "The TV rejected pairing (status ${message.int(2)}). Check Android TV Remote Service on the television."
                }
                throw IOException(
                    detail
                )
            }
            if (message.int(1) != 2 || !message.has(field)) {
                throw IOException("Unexpected TV pairing response. This service may not implement protocol v2.")
            }
        }

    /**
     * Any exception from closing the socket is discarded.
     */
    override fun close() { runCatching { socket.close() } }
}
