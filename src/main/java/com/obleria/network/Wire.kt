/*
 * Reads and writes protobuf varints on streams: seven bits per byte, low group first, high bit set
 * while more bytes follow.
 */
package com.obleria.network

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object Wire {
    fun writeVarint(out: OutputStream, value: Long) {
        var remaining = value
        // Because of ushr, negative values end after ten bytes; 300 writes 0xAC then 0x02.
        while (remaining and 0x7FL.inv() != 0L) {
            out.write(((remaining and 0x7F) or 0x80).toInt())
            remaining = remaining ushr 7
        }
        out.write(remaining.toInt())
    }

    fun readVarint(input: InputStream): Long {
        var result = 0L
        for (shift in 0 until 10) {
            val value = input.read()
            if (value < 0) throw EOFException("Truncated protobuf varint")
            // The tenth byte carries only bit 63, so it must be 0 or 1.
            if (shift == 9 && value and 0xFE != 0) throw IOException("Overflowing protobuf varint")
            result = result or ((value and 0x7F).toLong() shl (shift * 7))
            if (value and 0x80 == 0) return result
        }
        throw IOException("Malformed protobuf varint")
    }
}
