/*
 * Builds protobuf bytes in memory through chained calls that return the writer; a nested message
 * is encoded by a fresh writer and then written as a length-delimited field.
 */
package com.obleria.network

import java.io.ByteArrayOutputStream

class ProtoWriter {
    private val out = ByteArrayOutputStream()

    fun int(field: Int, value: Int) = apply { tag(field, 0); Wire.writeVarint(out, value.toLong()) }
    fun bytes(field: Int, value: ByteArray) = apply {
        tag(field, 2)
        Wire.writeVarint(out, value.size.toLong())
        out.write(value)
    }
    fun string(field: Int, value: String) = bytes(field, value.toByteArray(Charsets.UTF_8))
    fun message(field: Int, body: ProtoWriter.() -> Unit) = bytes(field, ProtoWriter().apply(body).build())
    fun build(): ByteArray = out.toByteArray()

    private fun tag(field: Int, wire: Int) {
        // Rejects numbers outside 1 to 2^29 - 1; field 1 with wire type 2 encodes as the key 10.
        require(field in 1 until (1 shl 29))
        Wire.writeVarint(out, (field.toLong() shl 3) or wire.toLong())
    }
}
