/*
 * Tests the network layer's rules. It covers varint and length-prefixed frame coding, a bounded
 * protobuf reader, the pairing secret built from both RSA keys and the shown code, and the remote
 * protocol's state machine with feature masking, focus tracking and app links. It also covers the
 * TLS check that pins the TV's key. ProtoWriter builds the input and ProtoMessage reads it back,
 * so the two must agree on field layout.
 */
package com.obleria.rules

import com.obleria.network.*
import java.io.ByteArrayInputStream as Input
import java.io.*
import java.math.BigInteger
import java.security.*
import java.security.cert.*
import java.security.interfaces.RSAPublicKey
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.*
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.Assert.*
import org.junit.Test

class NetworkRulesTest {
    private fun w(body: ProtoWriter.() -> Unit) = ProtoWriter().apply(body).build()
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * Gives the exact class of whatever the block throws, or null, so an EOFException does not
     * equal io.
     */
    private fun fails(block: () -> Any?) = runCatching(block).exceptionOrNull()?.javaClass
    private val arg = IllegalArgumentException::class.java
    private val io = IOException::class.java
    private fun rsa(bits: Int): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair()

    @Test fun varintsAndFrames() {
        // 300 is 0b1_0010_1100: the low seven bits 0x2C plus the continuation bit make 0xAC, and
        // 300 >> 7 = 2 follows.
        assertArrayEquals(b(0xAC, 2), ByteArrayOutputStream().also { Wire.writeVarint(it, 300) }.toByteArray())
        for (value in listOf(128L, -1L, Long.MIN_VALUE, Long.MAX_VALUE)) {
            val data = ByteArrayOutputStream().also { Wire.writeVarint(it, value) }.toByteArray()
            // Both negative values take the full ten bytes, the positive ones fewer, and every
            // value round-trips.
            assertEquals(value < 0, data.size == 10)
            assertEquals(value, Wire.readVarint(Input(data)))
        }
        // A lone continuation byte ends in EOFException, while nine 0x80 bytes and then 2 would
        // set bit 64 and give a plain IOException.
        assertEquals(EOFException::class.java, fails { Wire.readVarint(Input(b(0x80))) })
        assertEquals(io, fails { Wire.readVarint(Input(ByteArray(9) { -128 } + 2)) })
        fun frame(vararg v: Int) = fails { Frames.read(Input(b(*v))) }
        // Empty, 1 MiB + 1 (refused before a buffer is made), and cut short.
        assertEquals(listOf(io, io, EOFException::class.java), listOf(frame(0), frame(0x81, 0x80, 0x40), frame(3, 1, 2)))
        assertEquals(arg, fails { Frames.write(ByteArrayOutputStream(), ByteArray(0)) })
        // Bulk reads that make no progress still fill the frame one byte at a time.
        val lazy = object : Input(b(2, 5, 6, 7)) { override fun read(b: ByteArray, off: Int, len: Int) = 0 }
        assertArrayEquals(b(5, 6), Frames.read(lazy))
    }

    @Test fun protoParsing() {
        // Fixed64 field 3, fixed32 field 4, then the highest field number.
        val m = ProtoMessage.parse(w { int(1, 5); int(1, 7); bytes(2, b()) } + b(0x19) + ByteArray(8) + b(0x25, 1, 2, 3, 4, 0xF8, 0xFF, 0xFF, 0xFF, 0x0F, 0))
        // Field 1 appears twice and the last value, 7, wins. An absent field gives the supplied
        // default 4, and an empty bytes field is present with size 0.
        assertEquals(listOf(7, 4, 0), listOf(m.int(1), m.int(9, 4), m.bytes(2)!!.size))
        // 0xF8 0xFF 0xFF 0xFF 0x0F is the varint 0xFFFFFFF8, which is ((2^29 − 1) << 3) with wire
        // type 0.
        assertEquals(true, m.has(3) && m.has(4) && m.has((1 shl 29) - 1))
        // Truncated fixed64/fixed32, wire type 3, field 0, overlong length, field 2^29, and too many fields.
        val many = ByteArray(20_000) { if (it % 2 == 0) 8 else 0 }
        ProtoMessage.parse(many)
        // 0x0B is field 1 with wire type 3, and 0x80 0x80 0x80 0x80 0x10 decodes to 2^32, which is
        // field 2^29.
        for (bad in listOf(b(0x19, 1), b(0x25, 1), b(0x0B), b(0, 1), b(0x12, 5, 1), b(0x80, 0x80, 0x80, 0x80, 0x10, 0), many + b(8, 0), ByteArray(1_048_577)))
            // isAssignableFrom also accepts subclasses such as EOFException.
            assertEquals(true, fails { ProtoMessage.parse(bad) }?.let(io::isAssignableFrom))
    }

    @Test fun pairingSecret() {
        val (client, server) = List(2) { rsa(2048).public as RSAPublicKey }
        // toByteArray adds a zero sign byte when the top bit is set, and dropping it leaves the
        // unsigned big-endian bytes that get hashed.
        fun u(n: BigInteger) = n.toByteArray().let { if (it[0].toInt() == 0) it.copyOfRange(1, it.size) else it }
        val sha = MessageDigest.getInstance("SHA-256")
        listOf(client.modulus, client.publicExponent, server.modulus, server.publicExponent).forEach { sha.update(u(it)) }
        // The digest covers the client modulus and exponent, then the server's, then 0xB2 0xC3
        // from the code's last four hex digits. Its first byte is the check that opens the code,
        // and surrounding whitespace and mixed case are accepted.
        val expected = sha.digest(b(0xB2, 0xC3))
        val check = expected[0].toInt() and 0xFF
        assertArrayEquals(expected, PairingCrypto.secret(client, server, " %02XB2c3\n".format(check)))
        for (bad in listOf("%02xb2c3".format(check xor 1), "%02xb2c30".format(check)))
            assertEquals(bad, arg, fails { PairingCrypto.secret(client, server, bad) })
    }

    @Test fun remoteProtocol() {
        fun configure(features: Int) = w { message(1) { int(1, features) } }
        val start = w { message(40) { int(1, 1) } }
        val early = RemoteProtocol()
        assertEquals(listOf(io, io), listOf(w { message(2) { int(1, 1) } }, start).map { fails { early.receive(it) } })
        val noKeys = RemoteProtocol()
        assertEquals(io, fails { noKeys.receive(configure(0x3FD)) })
        // The call fails yet the features stay recorded: 0x3FD AND the 0x267 offered below gives
        // 0x265.
        assertEquals(0x265, noKeys.details.features)
        // Configuration and activation in one message; the offer is masked with what is asked.
        val p = RemoteProtocol()
        val replies = p.receive(configure(0x3FF) + w { message(2) { int(1, 0x3FF) } }).map(ProtoMessage::parse)
        assertEquals(listOf(0x267, 0x267), listOf(replies[0].message(1)!!.int(1), replies[1].message(2)!!.int(1)))
        assertEquals(-5, ProtoMessage.parse(p.receive(w { message(8) { int(1, -5) } }).single()).message(9)!!.int(1))
        // A rejection keeps what came with it.
        assertEquals(io, fails { p.receive(start + w { int(3, 1) }) })
        // The start and power state read from the buffer survive the IOException that follows in
        // it.
        assertEquals(true, p.started && p.details.powered == true)
        assertEquals(listOf(arg, arg, null), listOf(0, 305, 304).map { fails { p.key(it) } })
        // Text needs a focused field, and only another foreground app drops it.
        fun app(name: String) = w { message(20) { message(1) { string(12, name) } } }
        p.receive(app("tv.a"))
        assertEquals(IllegalStateException::class.java, fails { p.text("hi") })
        p.receive(w { message(21) { int(1, 7); int(2, 9) } })
        p.receive(app("tv.a"))
        val text = ProtoMessage.parse(p.text("h\uD83D\uDE00")).message(21)!!
        // The reply echoes focus values 7 and 9. "h" plus one surrogate pair is 3 UTF-16 units but
        // 2 code points, and 2 is what is sent.
        assertEquals(listOf(7, 9, 2), listOf(text.int(1), text.int(2), text.message(3)!!.message(2)!!.int(1)))
        assertEquals(listOf(arg, arg), listOf("", "a".repeat(4097)).map { fails { p.text(it) } })
        p.receive(app("tv.b"))
        assertEquals(false, p.details.imeReady)
        // Keys and app links without text: a focused field does not make text ready.
        val noText = RemoteProtocol().apply { receive(configure(0x203) + start + w { message(21) { int(1, 1) } }) }
        assertEquals(false, noText.details.imeReady)
        assertArrayEquals(w { message(90) { string(1, "market://x") } }, noText.appLink("market://x"))
        assertEquals(listOf(arg, arg, arg), listOf("1abc:x", "example", "").map { fails { noText.appLink(it) } })
        assertEquals(IllegalStateException::class.java, fails { RemoteProtocol().apply { receive(configure(6) + start) }.appLink("a:b") })
    }

    @Test fun tvTrust() {
        fun cert(keys: KeyPair, days: Int = 1) = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(X500Name("CN=tv"), BigInteger.ONE, Date(0), Date(System.currentTimeMillis() + days * 86_400_000L), X500Name("CN=tv"), keys.public)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)),
        )
        val keys = rsa(2048)
        val pin = PairingCrypto.pin(keys.public.encoded)
        val other = pin.copyOf().also { it[0] = (it[0] + 1).toByte() }
        fun check(pin: ByteArray?, keys: KeyPair, days: Int = 1) = fails { TvTrust(pin).checkServerTrusted(arrayOf(cert(keys, days)), "RSA") }
        // With no pin any 2048-bit key passes, and a matching pin passes. A different pin throws
        // TvIdentityChangedException. A 1024-bit key fails even with no pin, and an expired
        // certificate throws CertificateExpiredException.
        assertEquals(
            listOf(null, null, TvIdentityChangedException::class.java, CertificateException::class.java, CertificateExpiredException::class.java),
            listOf(check(null, keys), check(pin, keys), check(other, keys), check(null, rsa(1024)), check(pin, keys, -1)),
        )
    }
}
