/*
 * Describes one setting that SettingsDataStore reads and writes by key, falling back to the
 * default.
 */
package de.belravia.settings.datastore

import androidx.datastore.preferences.core.Preferences

/**
 * A setting: its key in the preferences DataStore and the value it has while none is stored.
 */
interface IDataStorePreference<T> {
    val preferenceKey: Preferences.Key<T>
    val defaultValue: T
}
