/*
 * Exercises companion features through the app's UI against a CompanionStub that each test creates
 * and @After closes. pair() types the address and code on the Devices tab, and most tests then
 * wait for "Secure session active" before they use the Remote, Lab or app list. Tests assert both
 * what the screen shows and the stub's log of commands it received, so a command shown as sent but
 * never received fails the test. One test uses TvRemoteStub instead, to show that All settings
 * needs only the remote link.
 */
package com.obleria.companion

import com.obleria.FreshApp
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.obleria.model.TvDevice
import com.obleria.model.VideoPreset
import com.obleria.phone.MainActivity
import com.obleria.phone.RemoteViewModel
import com.obleria.stubs.CompanionStub
import com.obleria.stubs.StubKeyStore
import com.obleria.stubs.TvRemoteStub
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The companion jobs from the app's start, against the TV companion stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class CompanionJobsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    /**
     * Created with the test class, so each test gets a new companion and its own log.
     */
    private val tv = CompanionStub()

    @After fun close() = tv.close()

    private fun tab(name: String) = app.onNodeWithText(name).performClick()
    private fun click(text: String) = app.onNodeWithText(text).performScrollTo().performClick()
    private fun count(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun shows(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls the condition for up to 15 s before the test fails.
     */
    private fun waitFor(condition: () -> Boolean) = app.waitUntil(15_000, condition)

    /**
     * The default reads the code the TV shows at call time; the !! fails at once if no code is
     * shown.
     */
    private fun pair(code: String = tv.shownCode!!) {
        tab("Devices")
        app.onNodeWithText("TV IP address").performScrollTo().performTextReplacement("127.0.0.1")
        app.onNodeWithText("Companion code").performScrollTo().performTextReplacement(code)
        click("Pair companion")
    }

    private fun pairAndWait() {
        pair()
        waitFor { shows("Secure session active") }
    }

    @Test fun pairsOnlyWithTheCodeTheTvShows() {
        // A leading extra digit gives a code the TV never showed, which must be refused before the
        // correct one pairs.
        pair("9" + tv.shownCode)
        waitFor { shows("does not match the one on the TV") }
        pairAndWait()
    }

    @Test fun allSettingsGoesOverTheRemoteLinkWithoutACompanion() {
        StubKeyStore.install()
        TvRemoteStub.start().use { remote ->
            val vm = ViewModelProvider(app.activity)[RemoteViewModel::class.java]
            vm.pair(TvDevice("TV", "127.0.0.1", remote.port))
            // waitForIdle inside each poll lets the main thread and Compose handle pending work;
            // otherwise the pairing code or connection may never arrive while the test waits.
            waitFor { app.waitForIdle(); remote.code != null }
            vm.finishPairing(remote.code!!)
            waitFor { app.waitForIdle(); vm.active.value.isConnected }
            tab("Remote")
            click("Shortcuts")
            click("All settings")
            waitFor { app.waitForIdle(); "key KEYCODE_SETTINGS" in remote.received }
        }
    }

    @Test fun listsAndLaunchesATvApp() {
        pairAndWait()
        // Exactly one Photos node means the app list has loaded, and the click below is not
        // ambiguous.
        waitFor { count("Photos") == 1 }
        click("Photos")
        waitFor { shows("TV accepted launch of Photos") }
        // The whole log is compared, so any extra command sent before or after the launch fails
        // the test.
        assertEquals(listOf("LAUNCH_APP com.example.tv.photos"), tv.log)
    }

    @Test fun opensATvShortcutThroughTheCompanion() {
        pairAndWait()
        tab("Remote")
        click("Shortcuts")
        waitFor { shows("Open on the TV") }
        click("Wi-Fi")
        waitFor { shows("Wi-Fi opened on the TV") }
        assertEquals(listOf("WIFI_SETTINGS"), tv.log)
    }

    /** Pairs, opens the Video sheet and applies Rose until the TV reports it active. */
    private fun applyRose() {
        pairAndWait()
        tab("Remote")
        click("Video")
        // Apply waits for the sheet's refresh to report the overlay permission.
        waitFor { runCatching { app.onNodeWithText("Apply Rose").assertIsEnabled() }.isSuccess }
        click("Apply Rose")
        // The chip and, once the TV reports it active, the badge.
        waitFor { count("Rose") == 2 }
    }

    @Test fun appliesATintThatRefreshShowsEndedAfterTenMinutes() {
        applyRose()
        // Moves the companion's clock past the trial, so Refresh reports the tint as ended and
        // only the chip still reads Rose.
        tv.advanceClock(VideoPreset.TRIAL_DURATION_MS)
        click("Refresh")
        waitFor { count("Rose") == 1 }
    }

    @Test fun turnOffSendsTheOffPreset() {
        applyRose()
        click("Original")
        click("Turn off")
        waitFor { count("Rose") == 1 }
        // The off command follows the applied preset in order, with nothing sent in between.
        assertEquals(listOf("VIDEO_ROSE", "VIDEO_OFF"), tv.log)
    }

    @Test fun exportsTheTvReport() {
        pairAndWait()
        tab("Lab")
        click("Export TV calibration profiles JSON")
        val activity = shadowOf(app.activity)
        // Waits until the app has asked for a document target, which must happen before a result
        // can be delivered.
        waitFor { app.waitForIdle(); activity.peekNextStartedActivityForResult() != null }
        val target = Uri.parse("content://test/tv-report.json")
        val file = ByteArrayOutputStream()
        // Registered before receiveResult, so the report the app writes to the chosen URI ends up
        // in file.
        shadowOf(app.activity.contentResolver).registerOutputStream(target, file)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(target))
        waitFor { shows("Diagnostic report exported.") }
        // Parses the bytes written and checks the first profile's name.
        assertEquals("Soundbar", JSONObject(file.toString()).getJSONArray("profiles").getJSONObject(0).getString("name"))
    }

    @Test fun aRequestAfterTheSessionEndedShowsTheCompanionsText() {
        pairAndWait()
        waitFor { count("Photos") == 1 }
        // The user starts a new secure session on the TV, which ends the paired one; a command
        // then shows the companion's own text.
        tv.startSecureSession()
        click("Photos")
        waitFor { shows("This secure session has ended.") }
        tab("Remote")
        click("Video")
        waitFor { shows("Set up companion") }
    }

    @Test fun aChangedCertificateIsRefused() {
        pairAndWait()
        // Closing the paired companion and starting another makes the next request meet a
        // certificate other than the paired one.
        tv.close()
        CompanionStub().use {
            tab("Remote")
            click("Video")
            waitFor { shows("certificate could not be verified") }
        }
    }
}
