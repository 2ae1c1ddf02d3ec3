/*
 * Checks the Material3 TextFieldWithUnit against TestLength. The tests cover what the callbacks
 * receive, that typed separators and zeros stay visible, that unparsable input is ignored, that a
 * unit change redraws in the new type, and which text colour a read-only field takes. Field wraps
 * FieldOf, so the unit from onUnitChange is passed back in as a real caller would.
 */
package de.belravia.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import de.belravia.compose.material3.TextFieldColors
import de.belravia.compose.material3.TextFieldDefaults
import de.belravia.compose.material3.TextFieldWithUnit
import de.belravia.compose.unit.IUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Material3TextFieldWithUnitTest {
    @get:Rule
    val compose = createComposeRule()

    @Composable
    private fun <V : Any> Field(tag: String, start: TestLength<V>, calls: Calls<V> = Calls()) =
        FieldOf(start, calls) { unit, onUnitChange, onValueChange ->
            TextFieldWithUnit(
                modifier = Modifier.testTag(tag),
                unit = unit,
                onUnitChange = onUnitChange,
                onValueChange = onValueChange
            )
        }

    @Test
    fun typedFloatGoesToTheUnitInItsTypeAndToTheValueInTheSaveType() {
        val calls = Calls<Float>()
        compose.setContent { Field("field", floatLength(1f, LengthType.KM), calls) }

        compose.onNodeWithTag("field").performTextReplacement("2.5")

        // The unit keeps 2.5 in km, while the value is converted to metres: 2.5 × 1000 / 1 = 2500.
        assertEquals(2.5f, calls.units.single().value)
        assertEquals(LengthType.KM, calls.units.single().getCurrentUnitType())
        assertEquals(listOf(2500f), calls.values)
        compose.onNodeWithTag("field").assertTextEquals("km", "2.5")
    }

    @Test
    fun keepsTypedSeparatorAndZerosAndIgnoresUnparsableInput() {
        val floatCalls = Calls<Float>()
        val intCalls = Calls<Int>()
        compose.setContent {
            Field("float", floatLength(0f, LengthType.M), floatCalls)
            Field("int", intLength(0, LengthType.M), intCalls)
        }
        for (typed in listOf("3.", "2.00", "1.50")) {
            compose.onNodeWithTag("float").performTextReplacement(typed)
            // The field shows the text as typed, though the parsed floats are 3, 2 and 1.5.
            compose.onNodeWithTag("float").assertTextEquals("m", typed)
        }
        // "abc" does not parse, so it adds no call to either list.
        compose.onNodeWithTag("float").performTextReplacement("abc")
        // For the Int field only "42" parses; "4.2" and the empty text call nothing.
        for (typed in listOf("42", "4.2", "")) compose.onNodeWithTag("int").performTextReplacement(typed)

        assertEquals(listOf(3f, 2f, 1.5f), floatCalls.values)
        assertEquals(3, floatCalls.units.size)
        assertEquals(listOf(42), intCalls.values)
        assertEquals(1, intCalls.units.size)
    }

    @Test
    fun switchingTheUnitTypeDropsTheTypedSeparator() {
        // The unit lives in snapshot state outside setContent, so the test can replace it and the
        // field recomposes; onUnitChange writes typed units back into it.
        var unit: IUnit<LengthType, Float> by mutableStateOf(floatLength(0f, LengthType.M))
        compose.setContent { TextFieldWithUnit(Modifier.testTag("field"), unit = unit, onUnitChange = { unit = it }) }
        compose.onNodeWithTag("field").performTextReplacement("1500.")

        // The new unit holds 1500 m shown in km, so the field shows 1.5 without the separator
        // typed earlier.
        unit = floatLength(1500f, LengthType.M, current = LengthType.KM)

        compose.onNodeWithTag("field").assertTextEquals("km", "1.5")
    }

    @Test
    fun readOnlyFieldTakesTheDisabledTextColourUnlessItIsALabel() {
        lateinit var colors: TextFieldColors
        compose.setContent {
            colors = TextFieldDefaults.colors(focusedTextColor = Color.Red, unfocusedTextColor = Color.Red)
            // Two read-only fields with the same colours, one shown as a label.
            for ((tag, asLabel) in listOf("readOnly" to false, "label" to true)) {
                TextFieldWithUnit(
                    modifier = Modifier.testTag(tag),
                    unit = floatLength(1f, LengthType.M),
                    readOnly = true,
                    asLabel = asLabel,
                    colors = colors
                )
            }
        }

        // The read-only field that is not a label takes the disabled text colour; the label keeps
        // the red passed in.
        assertEquals(colors.disabledTextColor, textColor("readOnly"))
        assertEquals(Color.Red, textColor("label"))
    }

    /**
     * Reads the colour the field's text is laid out with, through its GetTextLayoutResult
     * semantics action, which fills the list with one layout.
     */
    private fun textColor(tag: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.color
    }
}
