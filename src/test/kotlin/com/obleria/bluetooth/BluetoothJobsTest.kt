/*
 * Runs the Bluetooth remote flows from MainActivity against ShadowBluetoothHidDevice, which plays
 * the TV and records each report it receives as a line of text. Helpers answer permission and
 * system requests, and start the foreground service the way Android would. run() advances the main
 * looper's clock so delayed work such as reconnects can fire. Most tests call startSession and
 * then connectTv, and assert on the exact list of reports and on the text on screen.
 */
package com.obleria.bluetooth

import com.obleria.FreshApp
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHidDevice
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performSemanticsAction
import com.obleria.phone.BluetoothRemoteService
import com.obleria.phone.BluetoothRemoteSession
import com.obleria.model.TransportKind
import com.obleria.model.TvDevice
import com.obleria.phone.MainActivity
import com.obleria.phone.RemoteViewModel
import androidx.lifecycle.ViewModelProvider
import com.obleria.stubs.StubKeyStore
import com.obleria.stubs.TvRemoteStub
import kotlinx.coroutines.runBlocking
import com.obleria.stubs.ShadowBluetoothHidDevice
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The Bluetooth remote jobs from the app's start, with the HID service stand-in as the TV. */
@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {
    @get:Rule(order = 0) val fresh = FreshApp()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    /**
     * The list of received reports, reset by FreshApp's install before each test. The tests
     * compare it whole, so an extra report fails them.
     */
    private val tv = ShadowBluetoothHidDevice.received
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val activity get() = shadowOf(app.activity)
    /**
     * A getter, because the session is replaced in each test.
     */
    private val controller get() = BluetoothRemoteSession.get(app.activity).controller

    private fun run(ms: Long = 0) {
        // Moves the looper clock forward by ms and runs tasks due in that time; Compose then
        // settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        app.waitForIdle()
    }
    /** Lets the main looper and the IO threads run until [condition] holds. */
    private fun until(condition: () -> Boolean) {
        // Tries up to 100 times, 100 ms apart, about ten seconds in all. The final assert fails
        // the test if the condition still doesn't hold.
        repeat(100) { if (condition()) return; Thread.sleep(100); run() }
        assertTrue(condition())
    }
    private fun click(text: String) = app.onNodeWithText(text).performScrollTo().performClick().also { run() }
    private fun shows(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun grant(vararg permissions: String) = shadowOf(app.activity.application).grantPermissions(*permissions)

    /** Answers the pending permission request, granting it. */
    private fun answerPermissions() {
        val request = activity.lastRequestedPermission
        grant(*request.requestedPermissions)
        // A zero IntArray means PERMISSION_GRANTED for every permission requested.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        run()
    }

    /** Answers the pending system request whose action is [action]. */
    private fun answer(action: String, result: Int) {
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        // The result carries no data Intent, only the result code.
        activity.receiveResult(request, result, null)
        run()
    }

    /** Starts the foreground service the app asked for, as Android does. */
    private fun startService(): ServiceController<BluetoothRemoteService> {
        val intent = shadowOf(app.activity.application).nextStartedService
        // The start ID is 1; the stop test later sends the notification's intent as start ID 2.
        return Robolectric.buildService(BluetoothRemoteService::class.java, intent).create().startCommand(0, 1).also { run() }
    }

    private fun startSession(): ServiceController<BluetoothRemoteService> {
        // Everything is granted and Bluetooth turned on up front, so the only prompt left is the
        // discoverable request.
        grant(*HidRemoteController.requiredPermissions(), Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(adapter).setEnabled(true)
        app.onNodeWithText("Devices").performClick()
        click("Connect Bluetooth")
        // For ACTION_REQUEST_DISCOVERABLE the result code is the visible duration in seconds, so
        // 120 means accepted.
        return startService().also { answer(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 120) }
    }

    private fun connectTv() {
        val device = adapter.getRemoteDevice(TV)
        shadowOf(device).setName("Living room TV")
        shadowOf(adapter).setBondedDevices(setOf(device))
        click("Refresh TV availability")
        // The list shows the name and the last two octets of the TV address.
        click("Living room TV · 44:55")
        assertTrue(shows("Connected to Living room TV over Bluetooth."))
    }

    @Test fun connectBluetoothAsksForEachStepThenRegistersAndMakesThePhoneVisible() {
        app.onNodeWithText("Devices").performClick()
        click("Connect Bluetooth")
        // The first request asks for exactly the controller's required permissions, in the same
        // order.
        assertEquals(HidRemoteController.requiredPermissions().toList(), activity.lastRequestedPermission.requestedPermissions.toList())
        answerPermissions()
        shadowOf(adapter).setEnabled(true)
        // Next come the enable request, then the notification permission, then the service, and
        // last the discoverable request.
        answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), activity.lastRequestedPermission.requestedPermissions.toList())
        answerPermissions()
        val service = startService()
        // The notification's first action is the stop button used by the last test.
        assertEquals("Stop Bluetooth", shadowOf(service.get()).lastForegroundNotification.actions[0].title)
        assertTrue(controller.registered.value)
        answer(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 120)
        assertTrue(shows("Phone visible."))
        assertTrue(shows("HID keyboard ready."))
    }

    @Test fun choosesARefreshedPairedTvAndReconnectsWhenItDrops() {
        startSession()
        connectTv()
        ShadowBluetoothHidDevice.hostDisconnects(TV)
        run()
        // Right after the drop only the reconnect notice shows; the later run gives the spaced
        // connect requests time to go out.
        assertTrue(shows("The TV disconnected. Reconnecting…"))
        // Connect requests are spaced ten seconds apart.
        run(20_000)
        assertTrue(shows("Connected to Living room TV over Bluetooth."))
    }

    @Test fun keysGoOverBluetoothAndAKeyWithoutUsageSaysSo() {
        startSession()
        connectTv()
        app.onNodeWithText("Remote").performClick()
        click("OK")
        click("Volume +")
        click("Settings")
        // These are the HID usage values for Enter (keyboard 0x28) and Volume Increment (consumer
        // 0x00E9), each followed by a release. Settings sends nothing.
        assertEquals(listOf("key 0x28", "key release", "consumer 0x00E9", "consumer release"), tv)
        assertTrue(shows("Settings has no verified Bluetooth mapping. Use Wi-Fi."))
    }

    @Test fun thePreferredTransportTakesKeysWhenBothAreConnected() {
        startSession()
        connectTv()
        StubKeyStore.install()
        TvRemoteStub.start().use { wifiTv ->
            val device = TvDevice(wifiTv.name, "127.0.0.1", wifiTv.port)
            val vm = ViewModelProvider(app.activity)[RemoteViewModel::class.java]
            // Pairing runs directly through vm.wifi, not the UI; getOrThrow fails the test on any
            // error.
            runBlocking { vm.wifi.beginPairing(device).getOrThrow(); vm.wifi.completePairing(wifiTv.code!!).getOrThrow() }
            click("Prefer Bluetooth")
            // The preference is saved asynchronously through updateSettings, so the test waits
            // until the repository sees it.
            until { vm.repository.preferred == TransportKind.BLUETOOTH }
            app.onNodeWithText("Remote").performClick()
            click("OK")
            assertEquals(listOf("key 0x28", "key release"), tv)
            app.onNodeWithText("Devices").performClick()
            click("Prefer Wi-Fi")
            until { vm.repository.preferred == TransportKind.WIFI }
            app.onNodeWithText("Remote").performClick()
            // Held until the key is out: a release cancels a send still under way.
            app.onNodeWithText("OK").performTouchInput { down(center) }
            app.waitUntil(5_000) { "key KEYCODE_DPAD_CENTER" in wifiTv.received }
            app.onNodeWithText("OK").performTouchInput { up() }
            // Still two entries: the Wi-Fi-preferred press sent nothing over Bluetooth.
            assertEquals(2, tv.size)
        }
    }

    @Test fun trackballMovesClicksAndScrollsInReportProtocolAndIsKeyboardOnlyInBoot() {
        startSession()
        connectTv()
        app.onNodeWithText("Touchpad").performClick()
        val ball = app.onNodeWithContentDescription("Trackball cursor")
        // The custom action is invoked directly, as an accessibility service would.
        ball.fetchSemanticsNode().config[SemanticsActions.CustomActions].first { it.label == "Move cursor right" }.action()
        run(200)
        ball.performSemanticsAction(SemanticsActions.OnClick)
        run(200)
        click("Right")
        run(200)
        app.onNodeWithContentDescription("Scroll TV up").performClick()
        run(200)
        val still = "mouse buttons 0 move 0,0 wheel 0"
        // One "Move cursor right" gives 30,0. A click reports button 1 and then a still report.
        // Right reports button 2 and then a still report. Scroll up sends wheel 1 with no release
        // after it.
        assertEquals(
            listOf("mouse buttons 0 move 30,0 wheel 0", "mouse buttons 1 move 0,0 wheel 0", still, "mouse buttons 2 move 0,0 wheel 0", still, "mouse buttons 0 move 0,0 wheel 1"),
            tv,
        )
        tv.clear()
        // In boot protocol the TV accepts only the keyboard report, so mouse input stops.
        ShadowBluetoothHidDevice.hostSetsProtocol(TV, BluetoothHidDevice.PROTOCOL_BOOT_MODE)
        run()
        assertEquals("BOOT", controller.diagnostics.value.protocol)
        assertTrue(shows("The TV requested keyboard-only input"))
        // Right is disabled, and below, a click on the trackball sends nothing.
        app.onNodeWithText("Right").assertIsNotEnabled()
        ball.performSemanticsAction(SemanticsActions.OnClick)
        run(200)
        assertEquals(emptyList<String>(), tv)
        // Keys still go, as the boot keyboard report.
        app.onNodeWithText("Remote").performClick()
        click("OK")
        assertEquals(listOf("key 0x28", "key release"), tv)
    }

    @Test fun answersTheTvsReportRequestsAndForgetsTheTvWhenItUnplugs() {
        startSession()
        connectTv()
        ShadowBluetoothHidDevice.hostGetsReport(TV, 1, 3, 0)
        ShadowBluetoothHidDevice.hostGetsReport(TV, 1, 9, 0)
        // Caps Lock on.
        ShadowBluetoothHidDevice.hostSetsReport(TV, 2, 1, byteArrayOf(2))
        run()
        // Report ID 3 is answered with four zero bytes, ID 9 gets the invalid-report-ID handshake,
        // and the set report gets handshake 0.
        assertEquals(listOf("reply type 1 id 3 00 00 00 00", "handshake ${BluetoothHidDevice.ERROR_RSP_INVALID_RPT_ID}", "handshake 0"), tv)
        // The byte the host set is kept as the keyboard LED state.
        assertEquals(2, JSONObject(controller.diagnosticsReport()).getInt("keyboardLed"))
        ShadowBluetoothHidDevice.hostUnplugs(TV)
        // Thirty seconds covers several ten-second reconnect intervals, yet reconnecting stays off
        // after the unplug.
        run(30_000)
        assertTrue(shows("TV removed the HID association."))
        assertFalse(JSONObject(controller.diagnosticsReport()).getBoolean("reconnectEnabled"))
    }

    @Test fun exportsBluetoothDiagnosticsWithoutFullAddresses() {
        startSession()
        connectTv()
        click("Export Bluetooth diagnostics")
        val target = Uri.parse("content://test/bluetooth.json")
        val file = ByteArrayOutputStream()
        shadowOf(app.activity.contentResolver).registerOutputStream(target, file)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(target))
        app.waitUntil(5_000) { shows("Diagnostic report exported.") }
        val report = JSONObject(file.toString())
        assertEquals("REGISTERED", report.getString("registration"))
        // The first four octets are masked, and only 44:55 stays readable.
        assertEquals("XX:XX:XX:XX:44:55", report.getString("host"))
        // The full address appears nowhere in the exported text.
        assertFalse(file.toString().contains(TV))
    }

    @Test fun stopsFromTheAppAndFromTheNotification() {
        startSession()
        click("Stop Bluetooth")
        assertFalse(controller.registered.value)
        assertTrue(shows("Connect Bluetooth"))
        val service = startSession()
        assertTrue(controller.registered.value)
        // The notification action's PendingIntent is unwrapped to its saved Intent so it can be
        // delivered to the service directly.
        val stop = shadowOf(shadowOf(service.get()).lastForegroundNotification.actions[0].actionIntent).savedIntent
        // The stop intent is delivered as start ID 2; afterwards the controller is unregistered
        // and the service has stopped itself.
        service.withIntent(stop).startCommand(0, 2)
        run()
        assertFalse(controller.registered.value)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shows("Connect Bluetooth"))
    }

    private companion object {
        /**
         * The address ends in 44:55, the part that labels and reports show.
         */
        const val TV = "00:11:22:33:44:55"
    }
}
