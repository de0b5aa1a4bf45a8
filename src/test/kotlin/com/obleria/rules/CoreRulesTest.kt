/*
 * Checks the rules of RemoteRepository, GestureNavigation and VoiceCommands with in-memory Link
 * transports that only log what reaches them. repo() builds a repository from a short spec, so
 * each case says which link is up and whether Bluetooth is preferred. Log entries are compared in
 * order to show which transport carried each command. A Link's gate can hold a press mid-send to
 * test that a second command is refused.
 */
package com.obleria.rules

import com.obleria.core.*
import com.obleria.model.*
import com.obleria.model.ConnectionPhase.*
import com.obleria.model.RemoteKey.*
import kotlinx.coroutines.*
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test

class CoreRulesTest {
    /** Logs what reaches it; a press waits for [gate]. */
    class Link(val name: String, on: Boolean, val log: MutableList<String>) : RemoteTransport {
        var gate = CompletableDeferred(Unit)
        override val state = MutableStateFlow(ConnectionState(if (on) CONNECTED else IDLE))
        private fun ok(what: Any) = Result.success(Unit).also { log += "$name $what" }
        /**
         * The press suspends on gate; a new uncompleted gate holds it mid-send until the test
         * completes it.
         */
        override suspend fun press(key: RemoteKey) = gate.await().let { ok(key) }
        override suspend fun launchApp(uri: String) = ok(uri)
        override suspend fun sendText(text: String) = ok(text.length)
        override suspend fun movePointer(dx: Int, dy: Int, wheel: Int) = ok("$dx,$dy,$wheel")
        override fun disconnect() = Unit
    }

    private val log = mutableListOf<String>()
    /**
     * The first character turns Wi-Fi on ('w'), the second turns Bluetooth on ('b'), and a 'B'
     * anywhere marks Bluetooth preferred.
     */
    private fun repo(spec: String) = RemoteRepository(Link("w", spec[0] == 'w', log), Link("b", spec[1] == 'b', log))
        .apply { if ('B' in spec) preferred = TransportKind.BLUETOOTH }
    private fun Result<Unit>.error() = exceptionOrNull()?.message

    @Test fun activeTransportOrder() {
        // Wi-Fi up (w), Bluetooth up (b), Bluetooth preferred (B) -> chosen.
        for (case in listOf("-- w", "--B b", "wb w", "wbB b", "w-B w", "-b b", "w- w", "-bB b"))
            // A preferred link is used when it is up; otherwise the link that is up; with neither
            // up, the preference decides, so "--" gives w and "--B" gives b.
            assertEquals(case, case.last().toString(), (repo(case).active() as Link).name)
    }

    @Test fun commandLimitsAndTransports() = runBlocking {
        val none = repo("--")
        assertEquals("Connect a television in Devices first.", none.press(OK).error())
        assertEquals("Send at most 4096 characters at once.", none.sendText("a".repeat(4097)).error())
        // Both up, Bluetooth preferred: apps still go over Wi-Fi.
        val r = repo("wbB")
        r.sendText("a".repeat(4096))
        r.launchApp("app:x")
        r.movePointer(-127, 127, 127)
        for ((x, y, z) in listOf(Triple(128, 0, 0), Triple(0, -128, 0), Triple(0, 0, 128)))
            assertEquals("Pointer movement must be between -127 and 127 per report.", r.movePointer(x, y, z).error())
        repo("-b").launchApp("app:y")
        // Text and pointer go to the preferred Bluetooth and apps go to Wi-Fi; with only Bluetooth
        // up, apps go to Bluetooth. Refused calls log nothing.
        assertEquals(listOf("b 4096", "w app:x", "b -127,127,127", "b app:y"), log)
        // Pointer moves and clicks need Bluetooth up, even when Bluetooth is preferred and Wi-Fi
        // is up.
        for (result in listOf(repo("w-B").movePointer(1, 1), repo("w-").clickPointer()))
            assertEquals("Connect Bluetooth to use the TV cursor.", result.error())
    }

    @Test fun secondCommandRejectedWhileSending() = runBlocking {
        val r = repo("w-")
        val wifi = r.active() as Link
        wifi.gate = CompletableDeferred()
        // UNDISPATCHED runs the press until it suspends on the gate, so it is in flight before
        // DOWN is tried.
        val first = launch(start = UNDISPATCHED) { r.press(UP) }
        assertEquals("A command is still sending. Wait a moment and try again.", r.press(DOWN).error())
        wifi.gate.complete(Unit)
        first.join()
        r.press(LEFT)
        assertEquals(listOf("w UP", "w LEFT"), log)
    }

    @Test fun gestureThresholdAndTies() {
        fun go(dx: Float, dy: Float) = GestureNavigation.direction(dx, dy, 4f)
        // Ties go to the horizontal axis (5, −5 gives RIGHT). Negative dy is UP, and a move of
        // exactly 4 counts. (3.9, −3.9) gives null, so each component is compared with the
        // threshold on its own rather than the diagonal length.
        assertEquals(listOf(RIGHT, LEFT, UP, DOWN, null), listOf(go(5f, -5f), go(-5f, 5f), go(1f, -5f), go(0f, 4f), go(3.9f, -3.9f)))
        assertEquals(true, runCatching { GestureNavigation.direction(9f, 0f, 0f) }.isFailure)
    }

    @Test fun voicePhrases() {
        val said = listOf("  Turn Volume Up! ", "open settings", "Open Prime Video.", "play??", "open prime", "please open netflix").map(VoiceCommands::parse)
        // Case, surrounding spaces and punctuation are ignored; unknown words, a partial app name
        // and extra leading words give null.
        assertEquals(listOf(VoiceAction.Key(VOLUME_UP), VoiceAction.Key(SETTINGS), VoiceAction.App(FavoriteApps.defaults[2]), null, null, null), said)
    }
}
