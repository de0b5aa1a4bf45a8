package com.obleria.phone

/** Accumulates touch deltas and hands them out as report-sized motions. */
class PointerMotionBuffer {
    private var x = 0
    private var y = 0
    private var wheel = 0

    /** Queue one touch frame and its scroll steps, clamping the backlog. */
    fun add(dx: Int, dy: Int, scroll: Int = 0) {
        // Summing as Long keeps Int overflow out before the clamp. At ±254 an axis drains in at
        // most two full reports: 300 is kept as 254, then sent as 127 and 127.
        x = (x.toLong() + dx).coerceIn(-MAX_PENDING.toLong(), MAX_PENDING.toLong()).toInt()
        y = (y.toLong() + dy).coerceIn(-MAX_PENDING.toLong(), MAX_PENDING.toLong()).toInt()
        wheel = (wheel.toLong() + scroll).coerceIn(-MAX_SCROLL.toLong(), MAX_SCROLL.toLong()).toInt()
    }

    fun take(): Motion? {
        // Every emitted mouse report fits in one signed byte, while the
        // remaining distance drains over later reports. Wheel movement is
        // sent whole in a separate report field.
        if (x == 0 && y == 0 && wheel == 0) return null
        val next = Motion(
            x.coerceIn(MIN_REPORT, MAX_REPORT),
            y.coerceIn(MIN_REPORT, MAX_REPORT),
            wheel,
        )
        x -= next.dx
        y -= next.dy
        // The whole wheel backlog, at most ±12, goes out in this one report.
        wheel = 0
        return next
    }

    fun clear() {
        x = 0
        y = 0
        wheel = 0
    }

    data class Motion(val dx: Int, val dy: Int, val wheel: Int)

    private companion object {
        const val MIN_REPORT = -127
        const val MAX_REPORT = 127

        // Largest pending distance per axis.
        const val MAX_PENDING = 254

        // Largest pending wheel movement.
        const val MAX_SCROLL = 12
    }
}
