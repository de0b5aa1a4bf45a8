package com.obleria.network

import java.math.BigInteger
import java.security.MessageDigest
import java.security.interfaces.RSAPublicKey

object PairingCrypto {
    /**
     * Derives the pairing secret from both public keys and the last two bytes of
     * the entered code; the code's first byte must match the digest's first byte.
     */
    fun secret(client: RSAPublicKey, server: RSAPublicKey, enteredCode: String): ByteArray {
        // Surrounding whitespace is ignored. Hex case does not matter because toInt(16) accepts
        // both cases.
        val trimmed = enteredCode.trim()
        require(trimmed.matches(Regex("""[0-9a-fA-F]{6}"""))) {
            "Enter the six hexadecimal characters displayed by the TV."
        }
        // Characters 3 to 6 become the two password bytes. For example, "a1b2c3" gives 0xB2 and
        // 0xC3.
        val pakePassword = byteArrayOf(
            trimmed.substring(2..3).toInt(16).toByte(),
            trimmed.substring(4..5).toInt(16).toByte()
        )
        // The input order is fixed: client modulus, client exponent, server modulus, server
        // exponent, then the password. Changing the order changes the secret.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(client.modulus.unsigned())
        digest.update(client.publicExponent.unsigned())
        digest.update(server.modulus.unsigned())
        digest.update(server.publicExponent.unsigned())
        digest.update(pakePassword)
        val secret = digest.digest()
        // The first two characters act as a check byte, so a mistyped code or mismatched keys fail
        // here.
        require((secret[0].toInt() and 0xFF) == trimmed.substring(0..1).toInt(16)) {
            "The pairing code does not match this TV connection. Check the code or restart pairing."
        }
        return secret
    }

    /** SHA-256 of the encoded public key. */
    fun pin(publicKey: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(publicKey)

    /**
     * Compares without stopping at the first differing byte.
     */
    fun pinsMatch(expected: ByteArray, actual: ByteArray): Boolean =
        MessageDigest.isEqual(expected, actual)

    /**
     * toByteArray adds a leading zero sign byte when the top bit is set, and this drops it. For
     * example, 0x00FF becomes 0xFF.
     */
    private fun BigInteger.unsigned(): ByteArray {
        val value = toByteArray()
        return if (value.size > 1 && value[0].toInt() == 0) value.copyOfRange(1, value.size) else value
    }
}
