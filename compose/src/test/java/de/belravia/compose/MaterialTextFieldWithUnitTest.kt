/*
 * Checks the material TextFieldWithUnit against TestLength. The tests cover the callbacks, typed
 * separators and zeros, unparsable and fractional input, turning conversion off, and how BaseUnit
 * formats a length held in one type and shown in another. show builds the field through FieldOf,
 * so the unit from onUnitChange comes back in, and convert turns conversion to the save type on or
 * off.
 */
package de.belravia.compose

import androidx.compose.material.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import de.belravia.compose.material.TextFieldWithUnit
import de.belravia.compose.unit.IUnit
import de.belravia.compose.unit.LocalUiFormatPattern
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaterialTextFieldWithUnitTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Every test here tags its one field "field".
     */
    private val field get() = compose.onNodeWithTag("field")

    private fun <V> show(start: TestLength<V>, calls: Calls<V>, convert: Boolean = true) = compose.setContent {
        FieldOf(start, calls) { unit, onUnitChange, onValueChange ->
            TextFieldWithUnit(
                modifier = Modifier.testTag("field"),
                unit = unit,
                onUnitChange = onUnitChange,
                onValueChange = onValueChange,
                convertToDefaultSaveTargetType = convert
            )
        }
    }

    @Test
    fun typedFloatGoesToTheUnitInItsTypeAndToTheValueInTheSaveType() {
        val calls = Calls<Float>()
        show(floatLength(1f, LengthType.KM), calls)

        field.performTextReplacement("2.5")

        assertEquals(2.5f, calls.units.single().value)
        assertEquals(LengthType.KM, calls.units.single().getCurrentUnitType())
        // 2.5 km reaches onValueChange as 2500 m, while the unit itself stays in km.
        assertEquals(listOf(2500f), calls.values)
        field.assertTextEquals("km", "2.5")
    }

    @Test
    fun keepsTypedSeparatorAndZerosAndIgnoresUnparsableInput() {
        val calls = Calls<Float>()
        show(floatLength(0f, LengthType.M), calls)
        for (typed in listOf("3.", "2.00", "1.50")) {
            field.performTextReplacement(typed)
            field.assertTextEquals("m", typed)
        }
        assertEquals(listOf(3f, 2f, 1.5f), calls.values)

        field.performTextReplacement("abc")

        // "abc" does not parse, so both lists keep their three entries.
        assertEquals(3, calls.units.size)
        assertEquals(3, calls.values.size)
    }

    @Test
    fun switchingTheUnitTypeDropsTheTypedSeparator() {
        var unit: IUnit<LengthType, Float> by mutableStateOf(floatLength(0f, LengthType.M))
        compose.setContent { TextFieldWithUnit(Modifier.testTag("field"), unit = unit, onUnitChange = { unit = it }) }
        field.performTextReplacement("1500.")

        unit = floatLength(1500f, LengthType.M, current = LengthType.KM)

        // The held 1500 m are shown in km as 1.5, and the separator typed in "1500." is not
        // carried over.
        field.assertTextEquals("km", "1.5")
    }

    @Test
    fun intFieldTakesWholeNumbersOnly() {
        val calls = Calls<Int>()
        show(intLength(0, LengthType.KM), calls)
        field.performTextReplacement("42")
        field.performTextReplacement("4.2")

        // 42 km is saved as (42 × 1000f).toInt() = 42000 m; "4.2" does not parse as Int, so the
        // field goes on showing 42.
        assertEquals(listOf(42000), calls.values)
        field.assertTextEquals("km", "42")
    }

    @Test
    fun withoutConversionTheValueStaysInTheCurrentType() {
        val calls = Calls<Float>()
        show(floatLength(1f, LengthType.KM), calls, convert = false)
        field.performTextReplacement("2.5")

        // With conversion off, the value stays 2.5 in km instead of becoming 2500 m.
        assertEquals(listOf(2.5f), calls.values)
    }

    @Test
    fun baseUnitFormatsInTheCurrentUnitType() {
        // Holds 1500 m with km as the current type; under the "#.##" pattern the string, value and
        // unit getters read 1.5 km.
        val length = floatLength(1500f, LengthType.M, current = LengthType.KM)
        compose.setContent {
            CompositionLocalProvider(LocalUiFormatPattern provides "#.##") {
                Text(length.string, Modifier.testTag("string"))
                Text(length.valueString, Modifier.testTag("valueString"))
                Text(length.unit, Modifier.testTag("unit"))
            }
        }
        compose.onNodeWithTag("string").assertTextEquals("1.5 km")
        compose.onNodeWithTag("valueString").assertTextEquals("1.5")
        compose.onNodeWithTag("unit").assertTextEquals("km")
    }
}
