/*
 * Maps the phone_settings DataStore to PhoneSettings and back. flow rebuilds a PhoneSettings on
 * every stored change, and save writes each field under the same key name that flow reads. Missing
 * keys fall back to the same values as the PhoneSettings defaults, and pointerSpeed and
 * moreControlsOrder are cleaned on both paths.
 */
package com.obleria.phone

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey as floatKey
import androidx.datastore.preferences.core.intPreferencesKey as intKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import com.obleria.model.RemoteKey
import com.obleria.model.TransportKind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class PhonePreferences(private val context: Context) {
    /**
     * Names that RemoteKey.valueOf rejects are silently dropped, so a stored "HOME,FOO,BACK" reads
     * as [HOME, BACK] when FOO is not a key. Any transport value other than WIFI's name, including
     * none, reads as BLUETOOTH.
     */
    val flow: Flow<PhoneSettings> = context.settings.data.map { p ->
        PhoneSettings(
            awake = p[booleanKey("awake")] ?: true,
            haptics = p[booleanKey("haptics")] ?: true,
            layout = p[stringKey("layout")] ?: "Comfort",
            sensitivity = p[floatKey("sensitivity")] ?: 48f,
            lastHost = p[stringKey("lastHost")] ?: "",
            lastPort = p[intKey("lastPort")] ?: 6466,
            favorites = p[stringKey("favorites")]?.split(',')?.mapNotNull { k -> runCatching { RemoteKey.valueOf(k) }.getOrNull() } ?: listOf(RemoteKey.HOME, RemoteKey.BACK, RemoteKey.MUTE, RemoteKey.SETTINGS),
            gestures = p[booleanKey("gestures")] ?: false,

            moreControlsOrder = MoreControlsOrder.normalize(
                p[stringKey("moreControlsOrder")]
                    ?.split(',')
                    ?.mapNotNull { k -> runCatching { RemoteKey.valueOf(k) }.getOrNull() }
                ?: MoreControlsOrder.defaults),
            preferredTransport = if (p[stringKey("preferredTransport")] == TransportKind.WIFI.name) TransportKind.WIFI else TransportKind.BLUETOOTH,
            pointerSpeed = ( p[floatKey("pointerSpeed")] ?: 1.2f).let {
                // NaN or infinite values reset to 1.2, and others are clamped, so 3.0 reads as 2.5
                // and 0.1 reads as 0.5.
                if (it.isFinite()) it.coerceIn(.5f, 2.5f) else 1.2f
            })
    }

    suspend fun save(s: PhoneSettings) {
        // All fields are written in one edit transaction, so readers see either the whole new
        // settings or the old ones.
        context.settings.edit { p ->
            p[booleanKey("awake")] = s.awake
            p[booleanKey("haptics")] = s.haptics
            p[stringKey("layout")] = s.layout
            p[floatKey("sensitivity")] = s.sensitivity
            p[stringKey("lastHost")] = s.lastHost
            p[intKey("lastPort")] = s.lastPort
            p[stringKey("favorites")] = s.favorites.joinToString(",") { it.name }
            p[booleanKey("gestures")] = s.gestures

            p[stringKey("moreControlsOrder")] =
                MoreControlsOrder.normalize(s.moreControlsOrder).joinToString(",") { it.name }
            p[stringKey("preferredTransport")] = s.preferredTransport.name
            // This is clamped the same way as on read, so the stored value is always within
            // 0.5..2.5 or is 1.2.
            p[floatKey("pointerSpeed")] = if (s.pointerSpeed.isFinite()) s.pointerSpeed.coerceIn(.5f, 2.5f) else 1.2f

        }
    }
}
