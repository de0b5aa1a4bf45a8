package com.obleria.network

import com.obleria.FreshApp
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.obleria.phone.MainActivity
import com.obleria.stubs.StubKeyStore
import com.obleria.stubs.TvAnnouncement
import com.obleria.stubs.TvRemoteStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Wi-Fi remote jobs from the app's start, against the TV stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class WifiJobsTest {
    // androidx keeps the first test's Application in a static factory, which would hand every
    // later test's view model the first test's storage; it is cleared before the app starts.
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private val tv = TvRemoteStub.start("Den TV")

    @After fun close() = tv.close()

    private fun tab(name: String) = app.onNodeWithText(name).performClick()
    private fun click(text: String) = app.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    private fun count(text: String) = app.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun shows(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(condition: () -> Boolean) = app.waitUntil(15_000, condition)
    private fun keys(name: String) = tv.received.count { it == "key KEYCODE_$name" }

    // A finger stays down until the key has gone out; lifting it cancels a send still under way.
    private fun tap(label: String, key: String) {
        val node = app.onNodeWithText(label)
        node.performTouchInput { down(center) }
        waitFor { keys(key) == 1 }
        node.performTouchInput { up() }
    }

    private fun find() {
        StubKeyStore.install()
        val announcement = TvAnnouncement.announce(app.activity, tv)
        tab("Devices")
        click("Find TVs")
        waitFor { shows("Den TV") }
        announcement.close()
        click("Den TV")
    }

    private fun pair(code: () -> String = { tv.code!! }) {
        click("Pair")
        waitFor { tv.code != null && shows("Finish pairing") }
        app.onNodeWithText("Pairing code").performScrollTo().performTextReplacement(code())
        click("Finish pairing")
    }

    private fun connected() {
        find()
        pair()
        waitFor { shows("TV paired and connected.") }
    }

    @Test fun findsTheTvAndChoosingItFillsAddressAndPort() {
        find()
        click("▸ Wi-Fi details")
        assertTrue(shows("127.0.0.1"))
        assertTrue(shows(tv.port.toString()))
    }

    @Test fun pairsOnlyWithTheCodeTheTvShows() {
        find()
        // Another first byte breaks the check byte that the code carries.
        pair { (tv.code!!.take(2).toInt(16) xor 1).toString(16).padStart(2, '0') + tv.code!!.drop(2) }
        waitFor { shows("The pairing code does not match this TV connection.") }
        pair()
        waitFor { shows("TV paired and connected.") }
    }

    @Test fun disconnectsThenConnectsAndShowsTheTvDetails() {
        connected()
        click("Disconnect")
        waitFor { shows("Wi-Fi remote disconnected") }
        // Pairing alone stored the TV as the last one, so the Remote tab offers to reconnect it.
        tab("Remote").also { waitFor { shows("Den TV · 127.0.0.1") && shows("Reconnect Den TV") } }
        tab("Devices")
        click("Connect")
        waitFor { shows("Connected to Den TV") }
        click("▸ Wi-Fi details")
        assertTrue(shows("ObleRia stand-in Stub TV"))
        assertTrue(shows("Remote Service: 2.0"))
        assertTrue(shows("Volume: 10 / 100"))
    }

    @Test fun sendsTappedKeysAndRepeatsHeldOnes() {
        connected()
        tab("Remote")
        tap("Up", "DPAD_UP")
        val volume = app.onNodeWithText("Volume +")
        volume.performTouchInput { down(center) }
        waitFor { app.mainClock.advanceTimeBy(100); keys("VOLUME_UP") >= 3 }
        volume.performTouchInput { up() }
        app.waitForIdle()
        // A key written just before the release reaches the TV's log a moment later.
        Thread.sleep(300)
        val sent = keys("VOLUME_UP")
        app.mainClock.advanceTimeBy(1_000)
        assertEquals(sent, keys("VOLUME_UP"))
    }

    @Test fun typesTextIntoTheFieldFocusedOnTheTv() {
        connected()
        tab("Remote")
        click("Add favourite")
        click("Search")
        // The new favourite appears once the settings are saved.
        waitFor { count("Search") == 1 }
        click("Search")
        waitFor { keys("SEARCH") == 1 }
        tab("Keyboard")
        app.onNodeWithText("Text for the TV").performTextReplacement("blue planet")
        click("Send text")
        waitFor { "text blue planet" in tv.received }
    }

    @Test fun opensFavouriteApps() {
        connected()
        tab("Remote")
        click("YouTube")
        // The TV logs the link once it has read it, a moment after the app's write.
        waitFor { shows("Opening YouTube on the TV.") && tv.received.isNotEmpty() }
        assertEquals(listOf("app https://www.youtube.com/tv"), tv.received)
    }

    @Test fun forgetsTheTv() {
        connected()
        click("Forget")
        waitFor { shows("Pairing credentials for Den TV removed.") }
        assertEquals(0, count("Forget"))
        click("Connect")
        waitFor { shows("This TV is not paired.") }
    }

    @Test fun reconnectsAfterTheTvDropsTheLink() {
        connected()
        tv.dropRemote()
        waitFor { shows("Reconnecting in") }
        waitFor { shows("Connected to Den TV") }
        tab("Remote")
        tap("Up", "DPAD_UP")
    }
}
