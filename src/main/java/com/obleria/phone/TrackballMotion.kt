/*
 * Adds up scaled trackball deltas and returns whole steps, carrying the fraction to the next call
 * until reset clears it.
 */
package com.obleria.phone

class TrackballMotion {
    private var x = 0f
    private var y = 0f
    fun add(dx: Float, dy: Float, scale: Float): Pair<Int, Int> {
        if (!dx.isFinite() || !dy.isFinite() || !scale.isFinite()) return 0 to 0
        x = (x + dx * scale).coerceIn(-MAX_MOTION.toFloat(), MAX_MOTION.toFloat())
        y = (y + dy * scale).coerceIn(-MAX_MOTION.toFloat(), MAX_MOTION.toFloat())
        // toInt truncates toward zero, so 0.4 plus 0.5 at scale 2 gives step 1 and keeps 0.4, and
        // -1.7 gives step -1 and keeps -0.7.
        val stepX = x.toInt()
        val stepY = y.toInt()
        // Keep the fractional remainder for the next call.
        x -= stepX
        y -= stepY
        return stepX to stepY
    }
    fun reset() { x = 0f; y = 0f }
    private companion object { const val MAX_MOTION = 254 }
}
