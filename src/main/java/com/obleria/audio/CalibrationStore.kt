package com.obleria.audio

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the saved calibration measurements on the phone as one JSON array in calibrations.json,
 * oldest first, so they survive restarts.
 */
class CalibrationStore(context: Context) {
    private val file = File(context.filesDir, "calibrations.json")

    /** A missing file means nothing has been saved yet. */
    fun load(): List<CalibrationMeasurement> {
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        return (0 until array.length()).map { array.getJSONObject(it).toMeasurement() }
    }

    /** Appends one measurement and rewrites the whole file. */
    fun save(measurement: CalibrationMeasurement) {
        file.writeText(JSONArray((load() + measurement).map { it.json() }).toString())
    }
}

/** Absent estimates are written as JSON null and read back as null. */
internal fun CalibrationMeasurement.json(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", name)
    .put("correctionMs", correctionMs)
    .put("beforeMs", beforeMs ?: JSONObject.NULL)
    .put("afterMs", afterMs ?: JSONObject.NULL)
    .put("notes", notes)
    .put("build", build)

private fun JSONObject.toMeasurement() = CalibrationMeasurement(
    id = getLong("id"),
    name = getString("name"),
    correctionMs = getInt("correctionMs"),
    beforeMs = if (isNull("beforeMs")) null else getInt("beforeMs"),
    afterMs = if (isNull("afterMs")) null else getInt("afterMs"),
    notes = getString("notes"),
    build = getString("build"),
)
