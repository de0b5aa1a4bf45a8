/*
 * Provides the single Context-wide DataStore named phone_settings.
 */
@file:JvmName("PhonePreferencesKt")

package com.obleria.phone

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.settings by preferencesDataStore("phone_settings")
