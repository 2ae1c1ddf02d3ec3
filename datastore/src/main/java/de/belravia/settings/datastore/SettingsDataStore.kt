/*
 * Wraps a preferences DataStore: get maps each emitted snapshot to one setting's value or its
 * default, and saveSettingsValue writes one key in a transaction.
 */
package de.belravia.settings.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Reads and saves settings in a preferences [DataStore] that the caller creates for a file.
 */
class SettingsDataStore(private val dataStore: DataStore<Preferences>) {

    /**
     * The stored value of [key], or its default value while none is stored.
     */
    fun <T> get(key: IDataStorePreference<T>): Flow<T> =
        dataStore.data.map { it[key.preferenceKey] ?: key.defaultValue }

    suspend fun <T> saveSettingsValue(key: IDataStorePreference<T>, value: T) {
        // edit suspends until the new preferences are written, so callers resume after the save
        // lands.
        dataStore.edit { it[key.preferenceKey] = value }
    }
}
