/*
 * Turns a JSON info object into an immutable snapshot for the video screen. fromInfo reads the
 * optional video, settings and commands sections and falls back to a default for each one that is
 * missing.
 */
package com.obleria.phone

import com.obleria.model.TvShortcut
import com.obleria.model.VideoPreset
import org.json.JSONObject

internal data class VideoUiState(
    val loading: Boolean = false,
    val connected: Boolean = false,
    val overlayPermission: Boolean = false,
    val activePreset: VideoPreset = VideoPreset.OFF,
    val selectedPreset: VideoPreset = VideoPreset.OFF,
    val remainingSeconds: Int = 0,
    val message: String? = null,
    val shortcuts: List<TvShortcutStatus> = emptyList(),
) {
    companion object {
        fun fromInfo(info: JSONObject): VideoUiState {
            val video = info.optJSONObject("video")
            val settings = info.optJSONArray("settings")
            val commands = info.optJSONArray("commands")
            // Legacy command names only decide availability for shortcuts with no matching
            // settings entry.
            val legacyCommands = buildSet {
                repeat(commands?.length() ?: 0) { add(commands!!.optString(it)) }
            }
            // One status per TvShortcut entry, in enum order. The first settings object whose
            // command equals the shortcut's wins; without one, direct is false.
            val shortcuts = TvShortcut.entries.map { shortcut ->
                val match = buildList {
                    repeat(settings?.length() ?: 0) { add(settings!!.optJSONObject(it)) }
                }.filterNotNull().firstOrNull { it.optString("command") == shortcut.command }
                TvShortcutStatus(
                    shortcut = shortcut,
                    available = match?.optBoolean("available") ?: (shortcut.command in legacyCommands),
                    direct = match?.optBoolean("direct") ?: false,
                )
            }
            val hasVideo = video != null
            val canOverlay = video?.optBoolean("overlayPermission") ?: false
            return VideoUiState(
                connected = hasVideo,
                overlayPermission = hasVideo && canOverlay,
                activePreset = video.presetFor("activePreset").takeIf { it.canOverlay } ?: VideoPreset.OFF,
                selectedPreset = video.presetFor("selectedPreset"),
                remainingSeconds = video?.optInt("remainingSeconds")?.coerceIn(0, 600) ?: 0,
                message = if (video == null) "Update the TV companion to use video enhancements." else null,
                shortcuts = shortcuts,
            )
        }

        /**
         * A null receiver, missing key or unknown name yields OFF; names must match exactly.
         */
        private fun JSONObject?.presetFor(key: String): VideoPreset {
            val name = this?.optString(key)
            return VideoPreset.entries.firstOrNull { it.name == name } ?: VideoPreset.OFF
        }
    }
}
