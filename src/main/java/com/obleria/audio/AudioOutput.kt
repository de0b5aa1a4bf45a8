/*
 * One output device's id, label and supported formats, as read by AudioEnvironment.
 */
package com.obleria.audio

data class AudioOutput(
    val id: Int,
    val name: String,
    val type: String,
    val sampleRates: List<Int>,
    val channelCounts: List<Int>,
    val encodings: List<Int>,
)
