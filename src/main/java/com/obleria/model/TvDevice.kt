/*
 * A TV's network address; the port defaults to 6466 when not given.
 */
package com.obleria.model

data class TvDevice(val name: String, val host: String, val port: Int = 6466)
