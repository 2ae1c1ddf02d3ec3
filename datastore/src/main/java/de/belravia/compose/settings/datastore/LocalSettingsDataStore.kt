package de.belravia.compose.settings.datastore

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import de.belravia.settings.datastore.SettingsDataStore

/**
 * Provides the [SettingsDataStore] that [SettingsContext] and [rememberSettingsValue] use by default.
 * Reading it without a provided value throws an IllegalStateException.
 */
val LocalSettingsDataStore: ProvidableCompositionLocal<SettingsDataStore> =
    compositionLocalOf<SettingsDataStore> { throw IllegalStateException("LocalSettingsDataStore not present") }
