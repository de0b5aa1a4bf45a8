/*
 * Holds one calibration result; id defaults to creation time in epoch milliseconds.
 */
package com.obleria.audio

data class CalibrationMeasurement(
    val id: Long = System.currentTimeMillis(),
    val name: String,
    val correctionMs: Int,
    val beforeMs: Int?,
    val afterMs: Int?,
    val notes: String,
    val build: String,
)
