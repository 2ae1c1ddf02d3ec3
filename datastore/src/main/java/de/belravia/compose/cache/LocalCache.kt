/*
 * Keeps a local editable copy of a value so each change shows at once, while saves go to the
 * caller either directly or through a shared flow that a LaunchedEffect debounces.
 */
package de.belravia.compose.cache

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.debounce

/**
 * A local copy of [value] that follows it when it changes and takes a change at once. Each change is
 * handed to [save]: right away, or, with [saveDebounceMillis], once the value has been still that long.
 *
 * @return the local value and its onValueChange
 */
@FlowPreview
@Composable
fun <T> rememberLocalCache(
    value: T,
    saveDebounceMillis: Long?,
    save: (T) -> Unit
): Pair<T, (T) -> Unit> {
    // Keyed on value, so a new outside value, e.g. "Grace" while "Ada" is shown, replaces the
    // local copy.
    val localValue = remember(value) { mutableStateOf(value) }
    val currentSave by rememberUpdatedState(save)
    // One buffered slot that drops the oldest value lets tryEmit succeed without suspending.
    val changes = remember { MutableSharedFlow<T>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST) }
    if (saveDebounceMillis != null) {
        LaunchedEffect(changes, saveDebounceMillis) {
            // With 500 ms, changes at 0, 100 and 200 ms give one save of the last value, at 700
            // ms.
            changes.debounce(saveDebounceMillis).collect { currentSave(it) }
        }
    }
    return localValue.value to { newValue: T ->
        localValue.value = newValue
        if (saveDebounceMillis == null) save(newValue) else changes.tryEmit(newValue)
    }
}
