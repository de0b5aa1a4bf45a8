package com.obleria.phone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Coalesces moving samples, then sends a click through the same serialized path. */
class PointerDispatcher(
    private val scope: CoroutineScope,
    private val connected: () -> Boolean,
    private val sendMotion: suspend (PointerMotionBuffer.Motion) -> Boolean,
    private val sendClick: suspend (Boolean) -> Unit,
) {
    private val pending = PointerMotionBuffer()
    private var motionJob: Job? = null
    private var clickJob: Job? = null

    /** Set when the pump stops on a failed write; tells a queued click to drop itself. */
    private var motionFailed: Boolean = false

    fun move(dx: Int, dy: Int, wheel: Int = 0) {
        if (!connected()) {
            cancel()
            return
        }
        // Motion is dropped while a click is in flight.
        if (clickJob?.isActive == true) return
        pending.add(dx, dy, wheel)
        // A move arriving while the pump runs joins its backlog.
        if (motionJob?.isActive == true) return
        // Clear a failure from an earlier pump so it does not drop clicks queued behind this one.
        motionFailed = false
        motionJob = scope.launch {
            while (isActive && connected()) {
                // The pause comes before each send, so moves arriving within it coalesce into one
                // report.
                delay(REPORT_INTERVAL_MS)
                if (!connected()) {
                    pending.clear()
                    break
                }
                // An empty buffer ends the pump, and the next move launches a new one.
                val next = pending.take() ?: break
                if (!sendMotion(next)) {
                    motionFailed = true
                    pending.clear()
                    break
                }
            }
            // The loop can also exit through its own connected() check, which skips the clear
            // inside it.
            if (!connected()) pending.clear()
        }
    }

    fun click(secondary: Boolean) {
        if (clickJob?.isActive == true) return
        // Snapshot the pump at the call and wait for it, so the click follows
        // the motion queued before it.
        val motion = motionJob
        clickJob = scope.launch {
            motion?.join()
            // Checked after the join, so a click queued behind a failed write is dropped.
            if (connected() && !motionFailed) sendClick(secondary)
        }
    }

    fun cancel() {
        motionJob?.cancel()
        motionJob = null
        clickJob?.cancel()
        clickJob = null
        pending.clear()
        motionFailed = false
    }

    private companion object {
        // Pause before each motion report.
        const val REPORT_INTERVAL_MS = 20L
    }
}
