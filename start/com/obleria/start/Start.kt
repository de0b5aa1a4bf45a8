/*
 * The app's start: Robolectric is the Android host here, and it hosts code only through its JUnit
 * runner, so main() runs StartApp with JUnitCore. StartApp does the host's part and no more: it
 * brings up the stand-ins a device would have (the keystore, Android's HID service, the TV's remote
 * service announced on the network, the TV companion, the PC display bridge on its own test host), launches MainActivity, prints the texts of the screen it shows
 * and saves a PNG of it under target/. Not a test: the surefire run leaves start/ out.
 */
package com.obleria.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.obleria.phone.MainActivity
import com.obleria.stubs.CompanionStub
import com.obleria.stubs.DisplayBridgeHost
import com.obleria.stubs.ShadowBluetoothHidDevice
import com.obleria.stubs.StubKeyStore
import com.obleria.stubs.TvAnnouncement
import com.obleria.stubs.TvRemoteStub
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        StubKeyStore.install()
        ShadowBluetoothHidDevice.install()
        val tv = TvRemoteStub.start("Living Room TV")
        TvAnnouncement.announce(app.activity, tv)
        val companion = CompanionStub()
        val pc = DisplayBridgeHost.start()
        println("PC display bridge: address ${pc.address}, fingerprint ${pc.fingerprint}, token ${pc.token}")
        app.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        println("ObleRia, first screen:")
        texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        pc.close()
        companion.close()
        tv.close()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
