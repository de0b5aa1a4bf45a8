/*
 * Drives AndroidTvRemote directly against TvRemoteStub: pairing stores the TV's identity in
 * SharedPreferences, and the test then rewrites the stored pin to break the identity check. After
 * dropRemote(), the test polls for up to 10 s until the state reaches ERROR carrying
 * TvIdentityChangedException's message. It then closes the TV and expects a fresh connect to fail
 * and report ERROR at once.
 */
package com.obleria.network

import android.app.Application
import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.obleria.model.ConnectionPhase
import com.obleria.model.TvDevice
import com.obleria.stubs.StubKeyStore
import com.obleria.stubs.TvRemoteStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidTvRemoteTest {
    private val tv = TvRemoteStub.start("Test TV")
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun stop() = tv.close()

    @Test fun aChangedTvIdentityAndAFailedFirstConnectionEndInError() = runBlocking {
        StubKeyStore.install()
        // SupervisorJob keeps the failure of one child coroutine from cancelling the scope's other
        // children.
        val remote = AndroidTvRemote(app, CoroutineScope(SupervisorJob()))
        val device = TvDevice(tv.name, "127.0.0.1", tv.port)
        remote.beginPairing(device).getOrThrow()
        remote.completePairing(tv.code!!).getOrThrow()
        // The saved pin no longer matches the TV's key, as after a swapped television.
        val saved = app.getSharedPreferences("paired_tv_identities", Context.MODE_PRIVATE)
        // single() also asserts that pairing saved exactly one identity.
        val (id, entry) = saved.all.entries.single()
        val pin = Base64.encodeToString(ByteArray(32), Base64.NO_WRAP)
        // Only the pin field of the stored JSON changes, and commit() writes it before the link is
        // dropped.
        saved.edit().putString(id, JSONObject(entry as String).put("pin", pin).toString()).commit()
        // The dropped link is retried once and then stops at the identity check.
        tv.dropRemote()
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms and stops at ERROR or at the 10 s limit, whichever comes first.
        while (remote.state.value.phase != ConnectionPhase.ERROR && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(TvIdentityChangedException().message, remote.state.value.message)
        // A first connection that fails is reported at once instead of being retried.
        tv.close()
        assertTrue(remote.connect(device).isFailure)
        assertEquals(ConnectionPhase.ERROR, remote.state.value.phase)
    }
}
