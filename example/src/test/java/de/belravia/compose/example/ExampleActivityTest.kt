/*
 * Launches ExampleActivity under Robolectric, prints its semantics tree and checks that both
 * fields show 1500 m, then that turning on the drawer's switch makes them show 1.5 km.
 */
package de.belravia.compose.example

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the example and prints what its screen shows: the README's start command runs this. */
@RunWith(RobolectricTestRunner::class)
class ExampleActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<ExampleActivity>()

    @Test
    fun showsBothFieldsWithTheirUnitsAndTheDrawersSetting() {
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        // A field's merged text is its label, then the unit, then the value.
        compose.onNodeWithText("Length (material)").assertTextEquals("Length (material)", "m", "1500")
        compose.onNodeWithText("Length (material3)").assertTextEquals("Length (material3)", "m", "1500")

        // onNode needs exactly one match, and the drawer's switch is the only toggleable node.
        compose.onNode(isToggleable()).performClick()

        // The setting passes through the DataStore before the fields redraw, so the test waits
        // until both show km.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("km").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Length (material)").assertTextEquals("Length (material)", "km", "1.5")
    }
}
