package com.obleria.network

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obleria.model.ConnectionPhase
import com.obleria.model.RemoteKey
import com.obleria.stubs.StubKeyStore
import com.obleria.stubs.TvAnnouncement
import com.obleria.stubs.TvRemoteStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidTvRemoteTest {
    private val tv = TvRemoteStub.start("Test TV")
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() = tv.close()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun wholeSession() = runBlocking {
        StubKeyStore.install()
        val remote = AndroidTvRemote(app, CoroutineScope(SupervisorJob()))
        val announcement = TvAnnouncement.announce(app, tv)
        remote.startDiscovery()
        waitFor("discovery") { remote.discoveredDevices.value.isNotEmpty() }
        announcement.close()
        val device = remote.discoveredDevices.value.single()
        assertEquals(tv.port, device.port)
        assertTrue(remote.beginPairing(device).isSuccess)
        assertTrue(remote.completePairing(tv.code!!).getOrThrow() == Unit)
        assertEquals(ConnectionPhase.CONNECTED, remote.state.value.phase)
        assertEquals("Stub TV", remote.details.value.model)
        remote.press(RemoteKey.VOLUME_UP).getOrThrow()
        remote.press(RemoteKey.SEARCH).getOrThrow()
        waitFor("ime") { remote.details.value.imeReady }
        remote.sendText("hello").getOrThrow()
        remote.launchApp("https://www.youtube.com/tv").getOrThrow()
        waitFor("log") { tv.received.size == 4 }
        assertEquals(listOf("key KEYCODE_VOLUME_UP", "key KEYCODE_SEARCH", "text hello", "app https://www.youtube.com/tv"), tv.received)
        assertEquals(11, remote.details.value.volume)
        tv.dropRemote()
        waitFor("reconnecting") { remote.state.value.phase == ConnectionPhase.RECONNECTING }
        waitFor("reconnect") { remote.state.value.isConnected }
        remote.forget(device)
        assertEquals(emptyList<Any>(), remote.pairedDevices())
    }
}
