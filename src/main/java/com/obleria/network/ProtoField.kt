/*
 * One parsed field number with an optional varint value or raw bytes.
 */
package com.obleria.network

data class ProtoField(
    val number: Int,
    val numberValue: Long? = null,
    val byteValue: ByteArray? = null,
)
