/*
 * Runs the app's screens through Compose tests, some with nothing connected and some with a
 * TvRemoteStub paired through the view model's own Wi-Fi remote. Tests press keys, type text,
 * swipe the touchpad, feed speech results through Robolectric's speech recognizer shadow and
 * toggle settings. Where a TV is used, tests wait for lines in stub.received to check what reached
 * it. The vm getter looks the view model up again on each use, so it still works after the
 * activity is recreated.
 */
package com.obleria.phone

import com.obleria.FreshApp
import android.Manifest
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import com.obleria.model.TvDevice
import com.obleria.stubs.StubKeyStore
import com.obleria.stubs.TvRemoteStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class RemoteScreensTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private var tv: TvRemoteStub? = null
    /**
     * A getter rather than a stored value, so after recreate() it resolves against the new
     * activity.
     */
    private val vm get() = ViewModelProvider(app.activity)[RemoteViewModel::class.java]

    @After fun close() { tv?.close() }

    /** Pairs and connects the stand-in TV through the app's own Wi-Fi remote. */
    private fun connectTv(): TvRemoteStub {
        StubKeyStore.install()
        // also() stores the stub so @After closes it even when a later step throws.
        val stub = TvRemoteStub.start().also { tv = it }
        val device = TvDevice(stub.name, "127.0.0.1", stub.port)
        // Blocks until both pairing steps succeed; getOrThrow fails the test on either failure.
        runBlocking {
            vm.wifi.beginPairing(device).getOrThrow()
            vm.wifi.completePairing(stub.code!!).getOrThrow()
        }
        return stub
    }

    /**
     * Waits up to 10 s for any node whose text contains the given text.
     */
    private fun see(text: String) = app.waitUntil(10_000) {
        app.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun received(stub: TvRemoteStub, line: String) = app.waitUntil(10_000) { line in stub.received }

    // Native graphics measure the tab labels as the start's screen draws them.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun opensOnRemoteAndMovesBetweenScreens() {
        see("Volume +")
        // Each tab's label is checked for cutting before it is clicked, and each click must show
        // that screen's own text.
        mapOf("Touchpad" to "Trackball options", "Keyboard" to "Send text", "Devices" to "Find TVs", "Lab" to "AUDIO SYNC LAB")
            .forEach { (tab, shown) -> assertFalse(tab, cut(tab)); app.onNodeWithText(tab).performClick(); see(shown) }
    }

    /** Whether the text's layout cuts it, as a bar too narrow for a tab's label does. */
    private fun cut(text: String): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the node's text layout, and single()
        // requires exactly one.
        app.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().multiParagraph.didExceedMaxLines
    }

    @Test fun keyWithNothingConnectedSaysSo() {
        app.onNodeWithText("OK").performClick()
        see("Connect a television in Devices first.")
    }

    @Test fun keyboardRefusesTextOverTheLimit() {
        app.onNodeWithText("Keyboard").performClick()
        // 4097 characters is one over the 4096 limit named in the message below.
        app.onNodeWithText("Text for the TV").performTextInput("a".repeat(4097))
        app.onNodeWithText("Send text").performClick()
        see("Send at most 4096 characters at once.")
    }

    @Test fun touchpadSwipeSendsItsDirectionAndTapSendsOk() {
        val stub = connectTv()
        app.onNodeWithText("Touchpad").performClick()
        // With gestures off a swipe sends nothing.
        app.onNodeWithContentDescription("Touchpad").performTouchInput { swipeRight() }
        // Changing the setting through the view model makes the next swipe count; "Swipe to move"
        // confirms the screen picked up the change.
        vm.updateSettings { it.copy(gestures = true) }
        see("Swipe to move")
        app.onNodeWithContentDescription("Touchpad").performTouchInput { swipeRight() }
        received(stub, "key KEYCODE_DPAD_RIGHT")
        app.onNodeWithContentDescription("Touchpad").performClick()
        received(stub, "key KEYCODE_DPAD_CENTER")
        // Only key lines are compared, so the swipe made with gestures off must have sent no key
        // at all.
        assertEquals(listOf("key KEYCODE_DPAD_RIGHT", "key KEYCODE_DPAD_CENTER"), stub.received.filter { it.startsWith("key") })
    }

    @Test fun voiceCommandsPressKeysLaunchAppsAndExplainTheRest() {
        val stub = connectTv()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        fun say(phrase: String) {
            app.onNodeWithText("Voice").performScrollTo().performClick()
            // Lets the click create the recognizer before getLatestSpeechRecognizer picks it up.
            app.waitForIdle()
            val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) }
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        }
        say("Volume up.")
        received(stub, "key KEYCODE_VOLUME_UP")
        say("open YouTube")
        received(stub, "app https://www.youtube.com/tv")
        say("make coffee")
        // A phrase that matches no command is echoed back in quotes.
        see("\"make coffee\" is not a command.")
    }

    @Test fun settingsChangedOnScreenSurviveARestart() {
        app.onNodeWithText("Devices").performClick()
        app.onNodeWithText("▸ Phone settings").performScrollTo().performClick()
        app.onNodeWithContentDescription("Haptics").performScrollTo().performClick()
        // A second change right after the first keeps both.
        app.onNodeWithContentDescription("Keep screen awake").performScrollTo().performClick()
        // Both values must read false in the view model before recreate, so the restart checks
        // stored values and not a save still under way.
        app.waitUntil(5_000) { !vm.settings.value.haptics && !vm.settings.value.awake }
        app.activityRule.scenario.recreate()
        // The screen and the open settings come back with the activity; the values come from storage.
        app.onNodeWithContentDescription("Haptics").performScrollTo().assertIsOff()
        app.onNodeWithContentDescription("Keep screen awake").performScrollTo().assertIsOff()
    }
}
