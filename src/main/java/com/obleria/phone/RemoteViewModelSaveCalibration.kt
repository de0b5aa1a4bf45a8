/*
 * Checks the calibration form and, if it passes, stores a manual measurement. It then reloads the
 * published list and reports the outcome through message.
 */
package com.obleria.phone

import android.os.Build

import com.obleria.audio.CalibrationMeasurement
import com.obleria.audio.DelayPlan

internal suspend fun RemoteViewModel.saveCalibration(
    name: String,
    before: String,
    after: String,
    correction: Int,
    notes: String
) {
    val beforeMs = before.toIntOrNull()
    val afterMs = after.toIntOrNull()
    // A blank estimate is allowed and becomes null, but a non-blank one must parse as an integer:
    // "12" passes, while "12.5" stops the save.
    if (name.isBlank() || !before.isBlank() && beforeMs == null || !after.isBlank() && afterMs == null) {
        message("Name the profile and enter whole-number estimates in milliseconds, or leave estimates blank.")
        return
    }
    calibrationStore.save(
        CalibrationMeasurement(
            name = name.trim(),
            correctionMs = DelayPlan.from(correction).correctionMs,
            beforeMs = beforeMs,
            afterMs = afterMs,
            notes = notes,
            build = "Phone ${Build.MODEL} ${Build.DISPLAY}; TV details require companion export"
        )
    )
    // Reloading from the store after saving keeps the observed list in step with what was stored.
    calibrations.value = calibrationStore.load()
    message("Calibration saved locally as a manual estimate.")
}
