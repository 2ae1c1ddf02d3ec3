/*
 * Robolectric tests that render SettingsContext with a text field next to a Text showing
 * rememberSettingsValue, both backed by a DataStore file in a temporary folder. A delegating
 * DataStore records the name after every updateData call, so the tests can check how many writes
 * happened and with what value. The tests cover an immediate save, a debounced save of quick
 * typing, and a value written straight into the file's DataStore showing up in both views.
 */
package de.belravia.compose.settings.datastore

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import de.belravia.settings.datastore.IDataStorePreference
import de.belravia.settings.datastore.SettingsDataStore
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(FlowPreview::class)
@RunWith(RobolectricTestRunner::class)
class SettingsContextTest {
    @get:Rule
    val compose = createComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    private object Name : IDataStorePreference<String> {
        override val preferenceKey = stringPreferencesKey("name")
        override val defaultValue = "nobody"
    }

    /**
     * The DataStore runs in this scope, which closeDataStore cancels after each test.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Created on first use inside a test, when the temporary folder exists.
     */
    private val dataStore by lazy {
        PreferenceDataStoreFactory.create(scope = scope) { File(folder.root, "settings.preferences_pb") }
    }

    // The name after each write to the file's DataStore.
    private val saved = CopyOnWriteArrayList<String?>()
    /**
     * Delegates every call to dataStore except updateData, which edit goes through; it appends the
     * name each write produces, or null if none is set.
     */
    private val recordingStore by lazy {
        object : DataStore<Preferences> by dataStore {
            override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences) =
                dataStore.updateData(transform).also { saved += it[Name.preferenceKey] }
        }
    }

    @After
    fun closeDataStore() = scope.cancel()

    /**
     * A null saveDebounceMillis saves each change at once; the Text reads the same setting through
     * rememberSettingsValue to show what the store holds.
     */
    private fun show(saveDebounceMillis: Long? = null) = compose.setContent {
        CompositionLocalProvider(LocalSettingsDataStore provides SettingsDataStore(recordingStore)) {
            SettingsContext(Name, saveDebounceMillis) { value, onValueChange ->
                BasicTextField(value, onValueChange, Modifier.testTag("name"))
            }
            Text(rememberSettingsValue(Name).first, Modifier.testTag("remembered"))
        }
    }

    @Test
    fun showsTheDefaultThenSavesAChange() {
        show()
        // Nothing is stored yet, so the field shows Name's default.
        compose.onNodeWithTag("name").assertTextEquals("nobody")

        compose.onNodeWithTag("name").performTextReplacement("Ada")

        compose.onNodeWithTag("name").assertTextEquals("Ada")
        // The write happens off the main thread, so the test waits for it rather than asserting at
        // once.
        compose.waitUntil(5_000) { saved.isNotEmpty() }
        assertEquals(listOf("Ada"), saved)
        // The remembered Text changes only once the DataStore emits the new value, hence the wait.
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithTag("remembered").assertTextEquals("Ada") }.isSuccess }
    }

    @Test
    fun debouncedSaveWritesOnlyTheLastOfQuickChanges() {
        show(saveDebounceMillis = 500)
        // Time is driven by hand so the 100 ms steps stay shorter than the 500 ms debounce.
        compose.mainClock.autoAdvance = false
        for (typed in listOf("A", "Ad", "Ada")) {
            compose.onNodeWithTag("name").performTextReplacement(typed)
            // Three changes 100 ms apart each restart the debounce, so none is saved yet.
            compose.mainClock.advanceTimeBy(100)
        }
        compose.onNodeWithTag("name").assertTextEquals("Ada")
        assertEquals(emptyList<String?>(), saved)

        // The last change was at 200 ms and the clock now reaches 800 ms, past the 500 ms
        // debounce, so "Ada" is saved.
        compose.mainClock.advanceTimeBy(500)

        compose.waitUntil(5_000) { saved.isNotEmpty() }
        // A short pause gives any extra write for "A" or "Ad" time to arrive before the list is
        // checked.
        Thread.sleep(200)
        assertEquals(listOf("Ada"), saved)
    }

    @Test
    fun valueStoredOutsideShowsUp() {
        show()
        // Writes straight to the underlying DataStore, bypassing the recorder, as another part of
        // the app would.
        runBlocking { dataStore.edit { it[Name.preferenceKey] = "Grace" } }

        for (tag in listOf("name", "remembered")) {
            // Both the SettingsContext field and the remembered Text must follow a value stored
            // elsewhere.
            compose.waitUntil(5_000) { runCatching { compose.onNodeWithTag(tag).assertTextEquals("Grace") }.isSuccess }
        }
    }
}
