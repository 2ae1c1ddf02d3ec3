/*
 * Declares the plain types shared by the material text field with a unit. They cover how wide its
 * unit section is, how each value kind becomes display text, the value and field kinds, and the
 * field's state holder. ValueRepresentation formats floating-point values through uiFormat and
 * whole numbers with toString.
 */
package de.belravia.compose.material

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import de.belravia.compose.unit.extensions.uiFormat

/**
 * How the unit section of [TextFieldWithUnit] takes its width.
 */
sealed class UnitWidth {
    /** The unit section is as wide as its content. */
    object NonFixed : UnitWidth()

    /** The unit section is at least [width] wide, a width shared by several fields. */
    class SharedFixed(val width: Dp) : UnitWidth()

    /** The unit section is at least [width] wide, for this field alone. */
    class IndividualFixed(val width: Dp) : UnitWidth()

    /** The unit section is exactly [width] wide. */
    class Width(val width: Dp) : UnitWidth()
}

/**
 * Turns the field's value into the text it shows, one function for each value type.
 */
class ValueRepresentation(
    val string: @Composable (String) -> String = { it },
    val float: @Composable (Float) -> String = { it.uiFormat() },
    val double: @Composable (Double) -> String = { it.uiFormat() },
    val int: @Composable (Int) -> String = { it.toString() },
    val long: @Composable (Long) -> String = { it.toString() },
)

enum class ValueType { String, Float, Double, Int, Long }

/**
 * Only FloatingPoint makes textChangeHandler track a trailing separator and zeros.
 */
enum class FieldType { Text, FloatingPoint, Number }

/**
 * The state of a [TextFieldWithUnit]: the value in the current unit type, that unit type's string
 * resource and the value's type.
 */
class ValueTextFieldValue(val value: Any?, val unit: Int?, val type: ValueType)

/**
 * Both names refer to the same class, so either can be used for the field state.
 */
typealias TextFieldState = ValueTextFieldValue
