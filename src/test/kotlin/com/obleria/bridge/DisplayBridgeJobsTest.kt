/*
 * Drives the TV screen size flow through the app's UI against a DisplayBridgeHost started by each
 * test. Each test opens the setup sheet, fills address, fingerprint and token, connects, and then
 * waits for the status lines the screen shows. bridge() reads the RemoteViewModel's display bridge
 * state, so tests can check its configured, verified and snapshot fields beside the text on
 * screen. FreshApp is set up before MainActivity starts, and @After closes whichever host the test
 * started.
 */
package com.obleria.bridge

import com.obleria.FreshApp
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.obleria.phone.MainActivity
import com.obleria.phone.RemoteViewModel
import com.obleria.stubs.DisplayBridgeHost
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The TV screen size jobs from the app's start, against the PC display bridge stand-in on its netns test host. */
@RunWith(RobolectricTestRunner::class)
class DisplayBridgeJobsTest {
    /**
     * Order 0 makes FreshApp the outer rule, so its setup finishes before the compose rule
     * launches MainActivity.
     */
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    /**
     * Stays null until host() runs, so close() only closes a host that a test actually started.
     */
    private var pc: DisplayBridgeHost? = null

    @After fun close() { pc?.close() }

    private fun host(previewSeconds: Long = 600) = DisplayBridgeHost.start(previewSeconds = previewSeconds).also { pc = it }
    private fun click(text: String) = app.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = app.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    /**
     * A substring match, so a status sentence is found even when it sits inside a longer line of
     * text.
     */
    private fun shows(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = app.waitUntil(20_000) { shows(text) }
    /**
     * Looks the view model up again on each call and reads the state's current value, so each
     * assertion sees the state at the moment it runs.
     */
    private fun bridge() = ViewModelProvider(app.activity)[RemoteViewModel::class.java].displayBridge.state.value

    /**
     * performTextReplacement overwrites each field, so a second fill or a single type() replaces
     * earlier entries instead of adding to them.
     */
    private fun fill(address: String, fingerprint: String, token: String) {
        type("PC address or hostname", address)
        type("Certificate fingerprint", fingerprint)
        type("Session token", token)
    }

    // The sheet's Connect is drawn above the Devices screen's own.
    private fun connectInSheet() = app.onAllNodesWithText("Connect").onLast().performScrollTo().performClick()

    /** Opens the sheet from the Remote screen and connects. */
    private fun connect(pc: DisplayBridgeHost, token: String = pc.token, fingerprint: String = pc.fingerprint) {
        click("Screen size")
        click("Set up")
        fill(pc.address, fingerprint, token)
        click("Connect")
    }

    /**
     * The first attempt fails on a short fingerprint and the second on a public address;
     * configured stays false until the third attempt, which changes only the address and reuses
     * the other two fields.
     */
    @Test fun setsUpTheBridgeFromDevicesAfterRefusingBadEntries() {
        val pc = host()
        app.onNodeWithText("Devices").performClick()
        click("Set up PC display bridge")
        click("Set up")
        fill(pc.address, "12:34", pc.token)
        connectInSheet()
        waitFor("Enter the full SHA-256 fingerprint shown on the PC.")
        fill("8.8.8.8", pc.fingerprint, pc.token)
        connectInSheet()
        waitFor("Enter the private IPv4 address shown by the PC display bridge.")
        assertFalse(bridge().configured)
        type("PC address or hostname", pc.address)
        connectInSheet()
        waitFor("TV reported full screen.")
        assertTrue(bridge().verified)
    }

    @Test fun aFingerprintOfAnotherCertificateIsRefused() {
        val pc = host()
        // The fingerprint has the full 64 hex characters, so it passes the length check and fails
        // only on the certificate comparison.
        connect(pc, fingerprint = "ab".repeat(32))
        waitFor("The PC certificate could not be verified. Check the fingerprint.")
        assertFalse(bridge().verified)
    }

    @Test fun refreshShowsFullScreenOnceThePreviewExpired() {
        val pc = host(previewSeconds = 2)
        connect(pc)
        waitFor("TV reported full screen.")
        click("55 inches")
        click("Apply 55 inches")
        waitFor("TV reported 55 inches.")
        // 2.5 s outlasts the 2 s preview set by host(previewSeconds = 2), so Refresh has to read
        // full screen back from the TV.
        Thread.sleep(2_500)
        click("Refresh")
        waitFor("TV reported full screen.")
    }

    @Test fun appliesASizeWithItsRestoreTime() {
        val pc = host()
        connect(pc)
        waitFor("TV reported full screen.")
        click("43 inches")
        click("Apply 43 inches")
        waitFor("TV reported 43 inches.")
        val until = bridge().snapshot!!.expiresAt!!
        assertTrue(shows("43 inches preview until $until, then full screen."))
        // toMinutes truncates, so the 30 s added absorbs time already spent; with 590 s left, 620
        // s gives 10 minutes.
        assertEquals(10L, Duration.between(Instant.now(), until).plusSeconds(30).toMinutes())
    }

    @Test fun appliesFullScreen() {
        val pc = host()
        connect(pc)
        waitFor("TV reported full screen.")
        click("50 inches")
        click("Apply 50 inches")
        waitFor("TV reported 50 inches.")
        click("Full screen")
        click("Apply Full screen")
        waitFor("TV reported full screen.")
        assertTrue(shows("Full screen is set."))
        // A full screen snapshot has no expiry, unlike a size preview.
        assertEquals(null, bridge().snapshot!!.expiresAt)
    }

    @Test fun aWrongTokenShowsTheBridgesMessage() {
        val pc = host()
        connect(pc, token = "0f".repeat(24))
        waitFor("This display bridge refused the session token.")
        assertFalse(bridge().verified)
    }

    @Test fun disconnectForgetsThePairing() {
        val pc = host()
        connect(pc)
        waitFor("TV reported full screen.")
        click("Disconnect")
        waitFor("Connect to the PC display bridge to apply a size.")
        assertTrue(shows("Certificate fingerprint"))
        // Disconnect clears the pairing itself, not only the link, so the fingerprint field is
        // offered again.
        assertFalse(bridge().configured)
    }
}
