/*
 * Frames messages on streams as a Wire varint length followed by that many bytes; read and write
 * both reject lengths outside 1 to MAX_BYTES.
 */
package com.obleria.network

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object Frames {
    const val MAX_BYTES = 1_048_576

    fun read(input: InputStream): ByteArray {
        val length = Wire.readVarint(input)
        // Checking before allocating keeps a bad length from requesting a huge buffer.
        if (length !in 1..MAX_BYTES) throw IOException("Invalid remote frame length")
        val buffer = ByteArray(length.toInt())
        var offset = 0
        // A single read may return fewer bytes than asked, so loop until the buffer is full.
        while (offset < buffer.size) {
            val count = input.read(buffer, offset, buffer.size - offset)
            if (count == -1) throw EOFException("Remote closed a partial frame")
            // On a zero count, read one byte so the loop still advances.
            if (count == 0) {
                input.read().takeIf { it >= 0 }?.let { buffer[offset++] = it.toByte() }
                    ?: throw EOFException("Remote closed a partial frame")
            } else {
                offset += count
            }
        }
        return buffer
    }

    fun write(output: OutputStream, message: ByteArray) {
        require(message.size in 1..MAX_BYTES) { "Remote message is too large" }
        Wire.writeVarint(output, message.size.toLong())
        output.write(message)
        output.flush()
    }
}
