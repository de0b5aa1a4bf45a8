package com.obleria.audio

/**
 * A relative correction between the phone's speaker and Bluetooth test audio. from keeps it within
 * what the Lab screen offers, so 750 becomes 500 and −900 becomes −500.
 */
class DelayPlan private constructor(val correctionMs: Int) {
    companion object {
        fun from(ms: Int) = DelayPlan(ms.coerceIn(-500, 500))
    }
}
