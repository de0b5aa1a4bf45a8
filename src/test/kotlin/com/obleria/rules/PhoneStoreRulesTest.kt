/*
 * Robolectric tests for the phone's parsed and stored state. They cover the PC bridge snapshot
 * JSON and the video and shortcut state read from the companion's info reply. They also cover
 * PhonePreferences, whose writes and reads clamp, normalise and drop unknown values in the
 * settings DataStore.
 */
package com.obleria.rules

import androidx.datastore.preferences.core.*
import androidx.test.core.app.ApplicationProvider
import com.obleria.model.*
import com.obleria.model.RemoteKey.*
import com.obleria.phone.*
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneStoreRulesTest {
    @Test fun bridgeSnapshot() {
        fun parse(json: String) = runCatching { DisplayBridgeSnapshot.parse(json) }
        val invalid = "The PC returned an invalid restore time."
        // A JSON null expiresAt is read as no restore time.
        assertEquals(DisplayBridgeSnapshot(VirtualScreenSize.INCH_55, null, null), parse("""{"ok":true,"size":"55","expiresAt":null}""").getOrThrow())
        assertEquals(Instant.EPOCH, parse("""{"ok":true,"size":"full","expiresAt":"1970-01-01T00:00:00Z"}""").getOrThrow().expiresAt)
        // The ok field must be the boolean true, not a string. A failure message is trimmed and
        // stripped of its control character. An unknown size, or an expiresAt that is not an
        // instant string, is refused.
        for ((json, error) in listOf(
            """{"ok":"true","size":"55"}""" to "The PC did not verify the TV display.",
            """{"ok":false,"message":" Busy\u0007"}""" to "Busy",
            """{"ok":true,"size":"56"}""" to "The PC did not report a supported display size.",
            """{"ok":true,"size":"55","expiresAt":"soon"}""" to invalid,
            """{"ok":true,"size":"55","expiresAt":5}""" to invalid,
        )) assertEquals(json, error, parse(json).exceptionOrNull()?.message)
    }

    @Test fun videoState() {
        fun state(json: String) = VideoUiState.fromInfo(JSONObject(json))
        // An info reply without a video object gets the update message.
        val old = state("""{"commands":["WIFI_SETTINGS","SOUND_SETTINGS"],"settings":[{"command":"SOUND_SETTINGS","available":false,"direct":true}]}""")
        assertEquals("Update the TV companion to use video enhancements.", old.message)
        // A command listed without a settings entry is available but not direct, and a settings
        // entry's own flags override the command list.
        assertEquals(listOf("WIFI true false", "SOUND false true"), old.shortcuts.filter { it.available || it.direct }.map { "${it.shortcut} ${it.available} ${it.direct}" })
        // An active HDR is read as OFF and 900 seconds is held to 600. The lower-case "rose"
        // matches nothing and gives OFF, and negative time gives 0.
        for ((video, want) in listOf(
            """"activePreset":"HDR","selectedPreset":"HDR","remainingSeconds":900""" to listOf(VideoPreset.OFF, VideoPreset.HDR, 600),
            """"activePreset":"ROSE","selectedPreset":"rose","remainingSeconds":-5""" to listOf(VideoPreset.ROSE, VideoPreset.OFF, 0),
        )) with(state("""{"video":{"overlayPermission":true,$video}}""")) {
            assertEquals(want + true, listOf(activePreset, selectedPreset, remainingSeconds, connected && overlayPermission && message == null))
        }
    }

    @Test fun settingsReadAndWrite() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val prefs = PhonePreferences(context)
        val speed = floatPreferencesKey("pointerSpeed")
        // Clearing the store first makes the flow return PhoneSettings() defaults.
        context.settings.edit { it.clear() }
        assertEquals(PhoneSettings(), prefs.flow.first())
        prefs.save(PhoneSettings(pointerSpeed = 3f, moreControlsOrder = listOf(INPUT, INPUT), preferredTransport = TransportKind.WIFI))
        val saved = context.settings.data.first()
        // Saving caps speed 3 at 2.5 and writes the order with the duplicate INPUT removed and the
        // defaults appended.
        assertEquals(listOf(2.5f, "INPUT,PLAY,PAUSE,CHANNEL_DOWN,CHANNEL_UP,SETTINGS,POWER", TransportKind.WIFI),
            listOf(saved[speed], saved[stringPreferencesKey("moreControlsOrder")], prefs.flow.first().preferredTransport))
        prefs.save(PhoneSettings(pointerSpeed = Float.NaN))
        // A NaN speed is stored as 1.2.
        assertEquals(1.2f, context.settings.data.first()[speed])
        context.settings.edit {
            it[speed] = 0.1f
            it[stringPreferencesKey("favorites")] = "HOME,GONE,BACK"
            it[stringPreferencesKey("moreControlsOrder")] = "POWER,GONE"
            it[stringPreferencesKey("preferredTransport")] = "COMPANION"
        }
        val read = prefs.flow.first()
        // Reading raises 0.1 to 0.5, skips the unknown GONE in both lists, and maps an unknown
        // transport name to BLUETOOTH.
        assertEquals(listOf(0.5f, listOf(HOME, BACK), listOf(POWER) + MoreControlsOrder.defaults.dropLast(1), TransportKind.BLUETOOTH),
            listOf(read.pointerSpeed, read.favorites, read.moreControlsOrder, read.preferredTransport))
        context.settings.edit { it[speed] = Float.POSITIVE_INFINITY }
        // An infinite stored speed reads back as 1.2.
        assertEquals(1.2f, prefs.flow.first().pointerSpeed)
    }
}
