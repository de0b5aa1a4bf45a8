/*
 * Turns the PC's JSON reply into a snapshot of display size, optional message and optional restore
 * time. parse throws IllegalStateException through error when the reply is unverified or a field
 * is unusable.
 */
package com.obleria.phone

import com.obleria.model.VirtualScreenSize
import java.time.Instant
import org.json.JSONObject

data class DisplayBridgeSnapshot(
    val size: VirtualScreenSize,
    val message: String?,
    val expiresAt: Instant?
) {
    companion object {
        fun parse(body: String): DisplayBridgeSnapshot {
            val json = JSONObject(body)
            // Only a JSON boolean true passes, so a missing field or the string "true" fails here.
            if (json.opt("ok") != true) error(displayBridgeMessage(json) ?: "The PC did not verify the TV display.")
            val size = (json.opt("size") as? String)
                ?.let { VirtualScreenSize.fromValue(it) }
                ?: error("The PC did not report a supported display size.")
            // A missing or JSON null expiresAt means no restore time, while any other value must
            // parse as an Instant.
            val expiresAt = if (json.opt("expiresAt") == null || json.opt("expiresAt") == JSONObject.NULL) {
                null
            } else {
                (json.opt("expiresAt") as? String)?.let { runCatching { Instant.parse(it) }.getOrNull() }
                    ?: error("The PC returned an invalid restore time.")
            }
            return DisplayBridgeSnapshot(size, displayBridgeMessage(json), expiresAt)
        }
    }
}
