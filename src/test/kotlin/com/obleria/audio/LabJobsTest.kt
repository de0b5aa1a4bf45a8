/*
 * Drives MainActivity's Lab screen through the Compose test rule. The tests then check the view
 * model, the calibration store, the recorded WAV and the exported report. The FreshApp rule runs
 * first, so each activity is built on a reset app. Nodes are found by text, and waitFor polls for
 * up to 15 seconds because results arrive from coroutines.
 */
package com.obleria.audio

import com.obleria.FreshApp
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.obleria.phone.MainActivity
import com.obleria.phone.RemoteViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The audio sync lab jobs from the app's start; Robolectric's AudioRecord is the microphone. */
@RunWith(RobolectricTestRunner::class)
class LabJobsTest {
    /**
     * Order 0 runs before the compose rule builds the activity, so the reset happens before any
     * view model exists.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    /**
     * Keyed by the activity, so this returns the same instance the screens use.
     */
    private fun model() = ViewModelProvider(app.activity)[RemoteViewModel::class.java]
    private fun lab() = app.onNodeWithText("Lab").performClick()
    private fun click(text: String) = app.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = app.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    /**
     * With substring = true, a status line matches when it only contains the text.
     */
    private fun shows(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = app.waitUntil(15_000) { shows(text) }

    /**
     * Passing an empty string leaves that field blank, so afterMs is saved as null.
     */
    private fun save(name: String, before: String, after: String) {
        type("Share the result", name)
        type("Before ms", before)
        type("After ms", after)
        click("SAVE MEASUREMENT")
    }

    @Test fun setsTheCorrectionWithTheSliderAndAnExactValue() {
        lab()
        // onNode expects exactly one node with a SetProgress action; that node is the correction
        // slider.
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(-250f) }
        waitFor("Desired relative correction: -250 ms")
        // 740 is outside the range and ends up as +500, as the next wait checks.
        type("Exact correction (ms, −500 to 500)", "740")
        click("APPLY EXACT VALUE")
        waitFor("Desired relative correction: +500 ms")
        type("Exact correction (ms, −500 to 500)", "12.5")
        click("APPLY EXACT VALUE")
        waitFor("Enter a whole number between −500 and 500.")
        assertTrue(shows("Desired relative correction: +500 ms"))
    }

    @Test fun savesAMeasurementListsItAndUsesIt() {
        lab()
        // An empty name is rejected with the guidance text.
        save("", "120", "")
        waitFor("Name the profile and enter whole-number estimates")
        // 120.5 is not whole, so nothing is saved, as the next line checks.
        save("Living room", "120.5", "")
        assertEquals(0, model().calibrations.value.size)
        // The correction applied here, 180, is stored with the measurement as its target.
        type("Exact correction (ms, −500 to 500)", "180")
        click("APPLY EXACT VALUE")
        save("Living room", "120", "")
        waitFor("Calibration saved locally as a manual estimate.")
        waitFor("Target 180 ms · before 120 ms · after — ms")
        // ZERO and the new name change the form so that USE visibly restores +180 ms and "Living
        // room".
        click("ZERO")
        type("Share the result", "Kitchen")
        click("USE")
        waitFor("Desired relative correction: +180 ms")
        app.onNodeWithText("Share the result").assert(hasText("Living room"))
        // A new store reads what the phone kept, as after a restart.
        val kept = CalibrationStore(app.activity).load().single()
        assertEquals(listOf("Living room", 180, 120), listOf(kept.name, kept.correctionMs, kept.beforeMs))
        assertNull(kept.afterMs)
    }

    @Test fun recordsEightSecondsOfTheMicrophoneAsWav() {
        // The counter carries on across reads, so byte n of the capture is n % 251 however the
        // reads are split.
        var next = 0
        val input = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in offset until offset + size) data[i] = (next++ % 251).toByte()
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { input }
        // RECORD_AUDIO is granted so that recording proceeds.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        lab()
        click("Record & export WAV")
        val activity = shadowOf(app.activity)
        // The capture ends on another thread; the share is started once the main looper runs.
        app.waitUntil(15_000) { app.waitForIdle(); activity.peekNextStartedActivityForResult() != null }
        // The started activity wraps the send intent in EXTRA_INTENT, as a chooser intent does.
        val share = activity.nextStartedActivityForResult.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The FileProvider's "recordings" root is cacheDir/recordings/.
        assertEquals("com.obleria.remote.files", uri.authority)
        // Joining cacheDir and the URI path points at the file because the FileProvider root and
        // the folder are both named recordings.
        val wav = File(app.activity.cacheDir, uri.path!!).readBytes()
        val header = ByteBuffer.wrap(wav, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals("WAVE", String(wav, 8, 4))
        // Offset 24 of the header holds the sample rate, and offset 40 holds the data size.
        assertEquals(44_100, header.getInt(24))
        // Eight seconds of 16-bit mono samples, exactly as the input gave them.
        assertEquals(8 * 44_100 * 2, header.getInt(40))
        // 705,600 bytes follow the 44-byte header, each equal to its index mod 251.
        assertArrayEquals(ByteArray(8 * 44_100 * 2) { (it % 251).toByte() }, wav.copyOfRange(44, wav.size))
        // The button text returns once recording goes false.
        waitFor("Record & export WAV")
    }

    @Test fun exportsThePhoneReport() {
        lab()
        save("Bedroom", "90", "15")
        // No correction was applied in this test, so the target is 0.
        waitFor("Target 0 ms · before 90 ms · after 15 ms")
        click("Export calibration report JSON")
        val activity = shadowOf(app.activity)
        // This waits for the document request, then registers the output stream before returning
        // the picked URI.
        app.waitUntil(15_000) { activity.peekNextStartedActivityForResult() != null }
        val target = Uri.parse("content://test/phone-report.json")
        val file = ByteArrayOutputStream()
        shadowOf(app.activity.contentResolver).registerOutputStream(target, file)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(target))
        waitFor("Diagnostic report exported.")
        // The bytes written through the content resolver are parsed as the report.
        val report = JSONObject(file.toString())
        assertEquals(35, report.getJSONObject("environment").getInt("sdk"))
        val saved = report.getJSONArray("calibrations").getJSONObject(0)
        assertEquals(listOf("Bedroom", 90, 15), listOf(saved.getString("name"), saved.getInt("beforeMs"), saved.getInt("afterMs")))
    }
}
