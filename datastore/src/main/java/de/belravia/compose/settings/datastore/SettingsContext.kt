package de.belravia.compose.settings.datastore

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import de.belravia.compose.cache.rememberLocalCache
import de.belravia.settings.datastore.IDataStorePreference
import de.belravia.settings.datastore.SettingsDataStore
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch

/**
 * Composable function, which allows easy implementation of any settings screen without the need to wire
 * and connect every component separately. There are a few convenience composables, which bind to [SettingsContext]
 * and will automatically render the correct UI, depending on the settings type.
 *
 * This function acts as the basis for connecting composable UI elements to a backing datastore.
 *
 * It binds to the following composition local properties by default, but can be overridden by simply supplying the parameter.
 * - [LocalSettingsDataStore]
 *
 * @param[key] The preference key, which identifies the settings value and also supplies the default value, if that's not yet set.
 * @param[saveDebounceMillis] If not `null`, it defines the time, after which datastore value should be updated. Can be used to minimize the disk I/O usage for performance reasons.
 * Should be kept `null` unless commits are way too slow. This might happen for 60fps draggable components like a slider, etc.
 * @param[settingsDataStore] The datastore implementation that is capable of fetching the correct value based on [key] and persisting it.
 * @param[content] The actual Composable content that is displayed based on the settings value beneath the key.
 */
@FlowPreview
@Composable
fun <T> SettingsContext(
    key: IDataStorePreference<T>,
    saveDebounceMillis: Long? = null,
    settingsDataStore: SettingsDataStore = LocalSettingsDataStore.current,
    content: @Composable (T, (T) -> Unit) -> Unit
) {
    // Saves must run in a coroutine because onValueChange is a plain callback. This scope is
    // remembered across recompositions.
    val coroutineScope = rememberCoroutineScope()

    // Until the datastore emits, the key's default value is shown, so a stored value appears only
    // after the first emission.
    val settingsValue by settingsDataStore.get(key = key).collectAsState(initial = key.defaultValue)
    // The save callback gets the value passed to onValueChange, and saveDebounceMillis is passed
    // through unchanged, with null as the default.
    val (value, onValueChange) = rememberLocalCache(
        settingsValue,
        saveDebounceMillis
    ) { newValue ->
        coroutineScope.launch {
            // Each change starts its own coroutine in the composition scope, so a save still
            // running when this composable leaves the composition is cancelled with that scope.
            settingsDataStore.saveSettingsValue(
                key = key,
                value = newValue
            )
        }
    }

    // Content receives the pair from rememberLocalCache rather than settingsValue directly.
    content(value, onValueChange)
}

/**
 * Function, that should be used to obtain a local copy of the preference key, which is automatically
 * kept in-sync with the datastore value and wired up to be displayed and updated.
 *
 * This function is useful, when the actual Composable function is really just the UI and the exposed parameters
 * shouldn't be about retrieving and updating a datastore entry, but should instead receive the value/onValueChange from
 * the parent. Similar to how slots are used normally. It mainly differentiates between a slot API, which is stateless and a slot API,
 * which wants to access a datastore entry.
 *
 * It binds to the following composition local properties by default, but can be overridden by simply supplying the parameter.
 * - [LocalSettingsDataStore]
 *
 * @param[key] The preference key, which identifies the settings value and also supplies the default value, if that's not yet set.
 * @param[settingsDataStore] The datastore implementation that is capable of fetching the correct value based on [key] and persisting it.
 * @param[saveDebounceMillis] If not `null`, it defines the time, after which datastore value should be updated. Can be used to minimize the disk I/O usage for performance reasons.
 * Should be kept `null` unless commits are way too slow. This might happen for 60fps draggable components like a slider, etc.
 */
@FlowPreview
@Composable
fun <T : Any> rememberSettingsValue(
    key: IDataStorePreference<T>,
    saveDebounceMillis: Long? = null,
    settingsDataStore: SettingsDataStore = LocalSettingsDataStore.current
): Pair<T, (T) -> Unit> {

    val coroutineScope = rememberCoroutineScope()

    // Until the first emission, the returned value is key.defaultValue.
    val settingsValue by settingsDataStore.get(key = key).collectAsState(initial = key.defaultValue)
    return rememberLocalCache(
        settingsValue,
        saveDebounceMillis
    ) { newValue ->
        coroutineScope.launch {
            // Each change starts its own coroutine, which is cancelled with the composition scope
            // if the caller leaves the composition first.
            settingsDataStore.saveSettingsValue(
                key = key,
                value = newValue
            )
        }
    }
}
