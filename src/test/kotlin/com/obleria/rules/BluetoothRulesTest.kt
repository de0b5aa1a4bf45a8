/*
 * Checks HidReportWriter's rules with a send function written into the tests. write() sends each
 * report and then a release of the same length with all bytes zero, and a failed press or release
 * surfaces as an error. While a write is under way, writeMotion is refused rather than queued.
 * writeMotion accepts only report id 3 with four bytes and a zero first byte.
 */
package com.obleria.rules

import com.obleria.bluetooth.*
import java.io.IOException
import kotlinx.coroutines.*
import kotlinx.coroutines.test.*
import org.junit.Assert.*
import org.junit.Test

class BluetoothRulesTest {
    /**
     * Its payload records as "0040", since 0x28 is printed as 40; the release records as "000".
     */
    private val key = HidReport(1, byteArrayOf(0, 0, 0x28))
    private val move = HidReport(3, byteArrayOf(0, 5, 6, 0))
    private val writer = HidReportWriter()
    private fun fails(block: suspend () -> Unit) = runBlocking { runCatching { block() }.exceptionOrNull() }

    @Test fun pressesAreAlwaysReleased() = runTest {
        val sent = mutableListOf<String>()
        // Returns press for a report with any nonzero byte and release for an all-zero one, so
        // each side can fail on its own.
        fun send(press: Boolean, release: Boolean = true): suspend (HidReport) -> Boolean =
            { delay(1); sent += it.payload.joinToString(""); if (it.payload.any { b -> b != 0.toByte() }) press else release }
        writer.write(listOf(key, HidReport(2, byteArrayOf(7))), send(true))
        assertEquals(listOf("0040", "000", "7", "0"), sent)
        // With both sides failing, the press error is thrown and the release failure rides along
        // as a suppressed IOException.
        val pressFailed = fails { writer.write(listOf(key, key), send(press = false, release = false)) }!!
        assertEquals(true, "key press" in pressFailed.message!!)
        assertEquals(IOException::class.java, pressFailed.suppressed.single().javaClass)
        assertEquals(IOException::class.java, fails { writer.write(listOf(key), send(press = true, release = false)) }?.javaClass)
        sent.clear()
        val job = launch { writer.write(listOf(key), send(true)) }
        advanceTimeBy(10)
        // The writer is busy: motion is refused rather than queued.
        assertEquals(IllegalStateException::class.java, fails { writer.writeMotion(move) { true } }?.javaClass)
        job.cancel()
        job.join()
        // The cancelled write still logged its press and the release that follows it.
        assertEquals(listOf("0040", "000"), sent)
    }

    @Test fun motionReports() {
        // Rejected in turn: the wrong report id, three bytes, and a nonzero first byte.
        for (bad in listOf(key, HidReport(3, byteArrayOf(0, 1, 2)), HidReport(3, byteArrayOf(1, 0, 0, 0))))
            assertEquals(IllegalArgumentException::class.java, fails { writer.writeMotion(bad) { true } }?.javaClass)
        assertEquals(IOException::class.java, fails { writer.writeMotion(move) { false } }?.javaClass)
        assertEquals(null, fails { writer.writeMotion(move) { it == move } })
        // The snapshot keeps the first byte and zeroes the other three.
        assertArrayEquals(byteArrayOf(1, 0, 0, 0), HidReport(3, byteArrayOf(1, 5, 6, 7)).stateSnapshot())
    }
}
