/*
 * Sets up the example app: one process-wide SettingsDataStore over a file, provided through
 * LocalSettingsDataStore to a screen that shows a length in two text fields. The ShowKilometres
 * setting, toggled by a switch in the drawer, chooses whether the length is shown in metres or
 * kilometres, while the length itself stays in composition state. Both fields show the same
 * converted value and write edits back to that one state, so typing in one updates the other.
 */
package de.belravia.compose.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import de.belravia.compose.BottomDrawerScaffold
import de.belravia.compose.material.TextFieldWithUnit
import de.belravia.compose.settings.datastore.LocalSettingsDataStore
import de.belravia.compose.settings.datastore.SettingsContext
import de.belravia.compose.unit.IUnit
import de.belravia.settings.datastore.IDataStorePreference
import de.belravia.settings.datastore.SettingsDataStore
import kotlinx.coroutines.FlowPreview

/**
 * Stored under "show_kilometres"; metres are shown until the switch is first turned on.
 */
object ShowKilometres : IDataStorePreference<Boolean> {
    override val preferenceKey = booleanPreferencesKey("show_kilometres")
    override val defaultValue = false
}

// One DataStore per file and process, so a recreated Activity reuses it.
private var settingsDataStore: SettingsDataStore? = null

class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settings = settingsDataStore
            ?: SettingsDataStore(PreferenceDataStoreFactory.create { filesDir.resolve("settings.preferences_pb") })
                .also { settingsDataStore = it }
        setContent {
            MaterialTheme {
                CompositionLocalProvider(LocalSettingsDataStore provides settings) { ExampleScreen() }
            }
        }
    }
}

/**
 * A length in a material and a material3 field; the drawer holds the setting that shows it in km.
 */
@OptIn(FlowPreview::class)
@Composable
fun ExampleScreen() {
    // Held as IUnit so either field's onUnitChange result can replace it; remember keeps it across
    // recompositions but not across Activity recreation.
    var length: IUnit<LengthType, Float> by remember { mutableStateOf(Length(1500f, LengthType.M)) }
    SettingsContext(ShowKilometres) { showKilometres, onShowKilometresChange ->
        val shown = length.convertTo(if (showKilometres) LengthType.KM else LengthType.M)
        BottomDrawerScaffold(
            drawerContent = {
                Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.show_kilometres), Modifier.weight(1f))
                    // Toggling passes the new Boolean to SettingsContext's change callback, and
                    // the saved value comes back as showKilometres.
                    Switch(checked = showKilometres, onCheckedChange = onShowKilometresChange)
                }
            }
        ) { padding ->
            Column(Modifier.padding(padding).padding(16.dp)) {
                TextFieldWithUnit(
                    unit = shown,
                    label = { Text(stringResource(R.string.length_material)) },
                    onUnitChange = { length = it }
                )
                // Fully qualified because the material3 field has the same name as the imported
                // material one.
                de.belravia.compose.material3.TextFieldWithUnit(
                    unit = shown,
                    label = { Text(stringResource(R.string.length_material3)) },
                    onUnitChange = { length = it }
                )
            }
        }
    }
}
