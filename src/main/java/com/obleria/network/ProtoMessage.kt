/*
 * Parses protobuf wire-format bytes into a flat list of fields and answers typed lookups on it.
 * Scalar getters use the last occurrence of a field, while messages collects every occurrence.
 * Fixed32 and fixed64 values are skipped and kept only as field numbers with no value. Nested
 * messages are parsed again on each call.
 */
package com.obleria.network

import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.IOException

class ProtoMessage private constructor(private val fields: List<ProtoField>) {
    fun has(field: Int) = fields.any { it.number == field }
    /**
     * A missing field, or one holding bytes, yields default, so callers cannot tell an absent
     * field from 0.
     */
    fun int(field: Int, default: Int = 0) = fields.lastOrNull { it.number == field }?.numberValue?.toInt() ?: default
    fun bytes(field: Int): ByteArray? = fields.lastOrNull { it.number == field }?.byteValue
    fun string(field: Int) = bytes(field)?.toString(Charsets.UTF_8).orEmpty()
    fun message(field: Int) = bytes(field)?.let(ProtoMessage::parse)
    /**
     * mapNotNull drops occurrences that carried a varint or fixed value instead of bytes.
     */
    fun messages(field: Int) = fields.filter { it.number == field }.mapNotNull { field -> field.byteValue?.let(ProtoMessage::parse) }

    companion object {
        fun parse(data: ByteArray): ProtoMessage {
            if (data.size > Frames.MAX_BYTES) throw IOException("Protobuf message is too large")
            val input = ByteArrayInputStream(data)
            val output = mutableListOf<ProtoField>()
            while (input.available() > 0) {
                // Caps the list so many tiny fields cannot grow it without bound.
                if (output.size >= 10_000) throw IOException("Too many protobuf fields")
                val key = Wire.readVarint(input)
                // The key packs number shl 3 or wire type; for key 82, the number is 10 and the
                // type is 82 and 7 = 2.
                val number = key ushr 3
                // Accepts the same range that ProtoWriter.tag allows, from 1 to 2^29 - 1.
                if (number !in 1L until (1L shl 29)) throw IOException("Invalid protobuf field number")
                when ((key and 7).toInt()) {
                    0 -> output.add(ProtoField(number.toInt(), Wire.readVarint(input)))
                    1 -> { if (input.available() < 8) throw EOFException("Truncated fixed64"); input.skip(8); output.add(ProtoField(number.toInt())) }
                    2 -> {
                        val length = Wire.readVarint(input)
                        // The length is checked against the remaining bytes before allocation, so
                        // a large declared length cannot allocate beyond the input.
                        if (length < 0 || length > input.available()) throw IOException("Invalid protobuf field length")
                        val value = ByteArray(length.toInt())
                        if (length != 0L && input.read(value) != length.toInt()) throw EOFException("Truncated field")
                        output.add(ProtoField(number.toInt(), byteValue = value))
                    }
                    5 -> { if (input.available() < 4) throw EOFException("Truncated fixed32"); input.skip(4); output.add(ProtoField(number.toInt())) }
                    else -> throw IOException("Unsupported protobuf wire type")
                }
            }
            return ProtoMessage(output)
        }
    }
}
