/*
 * Tests the phone's input rules: ordering of the extra controls, how pointer and trackball motion
 * is bounded and split into steps, how the dispatcher merges and drops moves and clicks in virtual
 * time, and the checks on display bridge pairing.
 */
package com.obleria.rules

import com.obleria.model.RemoteKey.*
import com.obleria.phone.*
import com.obleria.phone.PointerMotionBuffer.Motion
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.*
import org.junit.Assert.assertEquals
import org.junit.Test

class PhoneRulesTest {
    @Test fun moreControlsOrder() {
        // HOME and the second POWER are dropped, and the missing defaults follow in default order.
        assertEquals(listOf(POWER, PLAY, PAUSE, CHANNEL_DOWN, CHANNEL_UP, SETTINGS, INPUT), MoreControlsOrder.normalize(listOf(POWER, HOME, PLAY, POWER)))
        assertEquals(MoreControlsOrder.defaults, MoreControlsOrder.normalize(emptyList()))
    }

    @Test fun motionBacklogs() {
        val b = PointerMotionBuffer()
        b.add(200, -300, 20)
        b.add(Int.MAX_VALUE, 0, -1)
        // The backlog yields only two 127-unit steps per axis even after a huge add. The wheel's
        // 20 and -1 come out as 11, and -30 alone gives -12.
        assertEquals(listOf(Motion(127, -127, 11), Motion(127, -127, 0), null), List(3) { b.take() })
        b.add(0, 0, -30)
        assertEquals(Motion(0, 0, -12), b.take())
        val t = TrackballMotion()
        // Fractions carry over: the 0.7 left from 2.7 lets 0.5 at 1.5 yield 1. Results truncate
        // toward zero, NaN in one axis yields nothing on both, and 1000 is capped at 254.
        assertEquals(listOf(2 to -1, 1 to -1, 0 to 0, 254 to 0), listOf(t.add(2.7f, -1.4f, 1f), t.add(0.5f, -0.8f, 1.5f), t.add(Float.NaN, 9f, 1f), t.add(1000f, 0f, 1f)))
    }

    @Test fun pointerDispatch() = runTest {
        val log = mutableListOf<String>()
        var up = true
        var ok = true
        val d = PointerDispatcher(this, { up }, { log += "${it.dx},${it.dy}"; ok }, { delay(50); log += "click $it" })
        d.move(10, 0)
        d.move(5, 1)
        d.click(false)
        // Motion during the click is dropped.
        delay(30)
        d.move(9, 9)
        advanceUntilIdle()
        ok = false
        d.move(1, 0)
        d.click(true)
        advanceUntilIdle()
        ok = true
        d.move(2, 0)
        up = false
        advanceUntilIdle()
        up = true
        d.move(3, 0)
        d.click(true)
        advanceUntilIdle()
        // Moves merge into one send. Three things never appear: the move made during the click,
        // the click after a failed send, and the move made while the first callback returned
        // false.
        assertEquals(listOf("15,1", "click false", "1,0", "3,0", "click true"), log)
    }

    @Test fun displayBridgePairing() {
        val print = "AB:" + "cd".repeat(31)
        val token = "F".repeat(48)
        fun make(address: String, fingerprint: String = print, session: String = token) = DisplayBridgePairing.create(address, fingerprint, session)
        val p = make(" 172.31.0.9 ")
        assertEquals(listOf("172.31.0.9", 0xAB.toByte(), "f".repeat(48)), listOf(p.address, p.pin[0], p.token))
        listOf("10.0.0.1", "172.16.0.1", "192.168.1.2").forEach { make(it) }
        // Only private ranges are accepted, with 172 limited to 16–31, and the address must be a
        // strict four-part dotted quad with no leading zeros and no part above 255.
        val bad = listOf("172.15.0.1", "172.32.0.1", "192.169.0.1", "192.168.01.2", "10.0.0", "10.0.0.256").map { { make(it) } }
        for (refused in bad + { make("10.0.0.1", print.drop(1)) } + { make("10.0.0.1", session = token.drop(1)) })
            assertEquals(true, runCatching(refused).exceptionOrNull() is IllegalArgumentException)
    }
}
