/*
 * Gives the Material3 flavour of TextFieldWithUnit its defaults and helpers. These are a narrower
 * UnitWidth, aliases to the material flavour's value types, a state class, sizes, shape and
 * colours taken from Material3's TextFieldDefaults, and a colour holder that resolves each colour
 * from the field's state. textChangeHandler builds the input callback. It first updates three
 * MutableStates the caller owns, then parses the text and, on success, calls onUnitChange before
 * onValueChange. textFieldDecorationBox builds the lambda that hands the inner text field, with
 * the shared state, to TextFieldWithUnitCoreTextField.
 */
package de.belravia.compose.material3

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import de.belravia.compose.unit.IUnit
import de.belravia.compose.unit.UnitType
import androidx.compose.material3.TextFieldDefaults as Material3TextFieldDefaults

/**
 * How the unit section of [TextFieldWithUnit] takes its width.
 */
sealed class UnitWidth {
    /** The unit section is as wide as its content. */
    object NonFixed : UnitWidth()

    /** The unit section is exactly [width] wide. */
    class Width(val width: Dp) : UnitWidth()
}

// The value representation and types are the material flavour's.
typealias ValueRepresentation = de.belravia.compose.material.ValueRepresentation
typealias ValueType = de.belravia.compose.material.ValueType
typealias FieldType = de.belravia.compose.material.FieldType

object TextFieldWithUnitDefaults {
    /**
     * The state of a [TextFieldWithUnit]: the value in the current unit type, that unit type's
     * string resource and the value's type.
     */
    class Unit(val value: Any?, val unit: Int?, val type: ValueType)
}

/**
 * Builds the Material3 state under the material flavour's class name; symbol goes into the state's
 * unit field.
 */
internal fun ValueTextFieldValue(value: Any?, symbol: Int?, type: ValueType) =
    TextFieldWithUnitDefaults.Unit(value, symbol, type)

object TextFieldDefaults {
    // Both sizes are Material3's own values, unchanged.
    val MinWidth: Dp = Material3TextFieldDefaults.MinWidth
    val MinHeight: Dp = Material3TextFieldDefaults.MinHeight
    val shape: Shape
        // A composable getter because Material3's shape reads the current theme.
        @Composable get() = Material3TextFieldDefaults.shape

    /**
     * The Material3 text field colours, with the given text colours.
     */
    @Composable
    fun colors(focusedTextColor: Color, unfocusedTextColor: Color): TextFieldColors =
        Material3TextFieldDefaults.colors(focusedTextColor = focusedTextColor, unfocusedTextColor = unfocusedTextColor).let {
            // Only the two text colours are passed in; every other colour is Material3's default,
            // copied field by field into this class.
            TextFieldColors(
                focusedTextColor = it.focusedTextColor,
                unfocusedTextColor = it.unfocusedTextColor,
                disabledTextColor = it.disabledTextColor,
                errorTextColor = it.errorTextColor,
                cursorColor = it.cursorColor,
                errorCursorColor = it.errorCursorColor,
                focusedLeadingIconColor = it.focusedLeadingIconColor,
                unfocusedLeadingIconColor = it.unfocusedLeadingIconColor,
                disabledLeadingIconColor = it.disabledLeadingIconColor,
                errorLeadingIconColor = it.errorLeadingIconColor,
                focusedTrailingIconColor = it.focusedTrailingIconColor,
                unfocusedTrailingIconColor = it.unfocusedTrailingIconColor,
                disabledTrailingIconColor = it.disabledTrailingIconColor,
                errorTrailingIconColor = it.errorTrailingIconColor,
                focusedLabelColor = it.focusedLabelColor,
                unfocusedLabelColor = it.unfocusedLabelColor,
                disabledLabelColor = it.disabledLabelColor,
                errorLabelColor = it.errorLabelColor
            )
        }
}

/**
 * The colours of a [TextFieldWithUnit]. Each state's colour is picked in this order: disabled,
 * error, focused, unfocused.
 */
@Immutable
class TextFieldColors(
    val focusedTextColor: Color,
    val unfocusedTextColor: Color,
    val disabledTextColor: Color,
    val errorTextColor: Color,
    val cursorColor: Color,
    val errorCursorColor: Color,
    val focusedLeadingIconColor: Color,
    val unfocusedLeadingIconColor: Color,
    val disabledLeadingIconColor: Color,
    val errorLeadingIconColor: Color,
    val focusedTrailingIconColor: Color,
    val unfocusedTrailingIconColor: Color,
    val disabledTrailingIconColor: Color,
    val errorTrailingIconColor: Color,
    val focusedLabelColor: Color,
    val unfocusedLabelColor: Color,
    val disabledLabelColor: Color,
    val errorLabelColor: Color,
) {
    // readOnly picks no colour of its own: the caller passes a read-only field that is not a label
    // as not enabled.
    @Composable
    fun textColor(enabled: Boolean, readOnly: Boolean, isError: Boolean, interactionSource: InteractionSource): State<Color> =
        stateColor(enabled, isError, interactionSource, focusedTextColor, unfocusedTextColor, disabledTextColor, errorTextColor)

    /**
     * Enabled and focus play no part here; only isError switches the cursor colour.
     */
    @Composable
    fun cursorColor(isError: Boolean): State<Color> = rememberUpdatedState(if (isError) errorCursorColor else cursorColor)

    /**
     * Label, text and icon colours all resolve through stateColor, so they follow the same
     * precedence.
     */
    @Composable
    fun labelColor(enabled: Boolean, isError: Boolean, interactionSource: InteractionSource): State<Color> =
        stateColor(enabled, isError, interactionSource, focusedLabelColor, unfocusedLabelColor, disabledLabelColor, errorLabelColor)

    @Composable
    fun leadingIconColor(enabled: Boolean, isError: Boolean, interactionSource: InteractionSource): State<Color> =
        stateColor(
            enabled, isError, interactionSource,
            focusedLeadingIconColor, unfocusedLeadingIconColor, disabledLeadingIconColor, errorLeadingIconColor
        )

    @Composable
    fun trailingIconColor(enabled: Boolean, isError: Boolean, interactionSource: InteractionSource): State<Color> =
        stateColor(
            enabled, isError, interactionSource,
            focusedTrailingIconColor, unfocusedTrailingIconColor, disabledTrailingIconColor, errorTrailingIconColor
        )

    /**
     * Example: an enabled field with an error shows the error colour even while focused, and a
     * disabled field with an error shows the disabled colour.
     */
    @Composable
    private fun stateColor(
        enabled: Boolean,
        isError: Boolean,
        interactionSource: InteractionSource,
        focused: Color,
        unfocused: Color,
        disabled: Color,
        error: Color
    ): State<Color> {
        // Collects focus interactions as state, so a focus change recomposes the caller and picks
        // a new colour.
        val isFocused by interactionSource.collectIsFocusedAsState()
        // rememberUpdatedState keeps one State across recompositions and only changes its value.
        return rememberUpdatedState(
            when {
                !enabled -> disabled
                isError -> error
                isFocused -> focused
                else -> unfocused
            }
        )
    }
}

/**
 * The input handler of [TextFieldWithUnit]: remembers a typed decimal separator and zeros that
 * parsing drops, then hands a parsable input on as a unit and as a value. [representation] gives
 * null for input that does not parse, and such input calls neither callback.
 */
internal fun <UNIT_TYPE : UnitType, VALUE_TYPE : Any> textChangeHandler(
    valueType: FieldType,
    convertToDefault: Boolean,
    onValueChange: (VALUE_TYPE) -> Unit,
    unit: IUnit<UNIT_TYPE, VALUE_TYPE>,
    representation: (String) -> VALUE_TYPE?,
    currentTargetUnitType: UNIT_TYPE,
    onUnitChange: (IUnit<UNIT_TYPE, VALUE_TYPE>) -> Unit,
    defaultSeperator: Char,
    lastCharIsDecimalSeperator: MutableState<Boolean>,
    currentZeroState: MutableState<Int>,
    afterDotZeroState: MutableState<Int>
): (String) -> Unit = { text ->
    if (valueType == FieldType.FloatingPoint) {
        // Takes the text after the last separator: with '.' as separator, "12.50" gives "50", and
        // text without one gives "".
        val decimals = if (text.contains(defaultSeperator)) text.substringAfterLast(defaultSeperator) else ""
        // Remembered because parsing drops a trailing separator: "3." becomes 3.
        lastCharIsDecimalSeperator.value = text.endsWith(defaultSeperator)
        // "2.00" keeps two zeros after the separator; "1.50" keeps one zero after the fraction.
        if (decimals.isNotEmpty() && decimals.all { it == '0' }) {
            // For "2.00" the decimals are all zeros, so two zeros are counted after the separator
            // and none after a fraction.
            currentZeroState.value = decimals.length
            afterDotZeroState.value = 0
        } else {
            currentZeroState.value = 0
            // For "1.50", "50" trimmed is "5", so 2 - 1 = 1 zero; "1.5" and text without a
            // separator give 0. These updates run before parsing, so even unparsable text such as
            // "abc" resets both counts to 0.
            afterDotZeroState.value = decimals.length - decimals.trimEnd('0').length
        }
    }
    representation(text)?.let { newValue ->
        val newUnit = unit.withValue(newValue, currentTargetUnitType)
        // The unit keeps the typed value in the current target type and reaches its callback
        // first. The value callback then gets the value converted to the default save type when
        // convertToDefault is set. For a length saved in metres, 2.5 typed in km arrives as 2500.
        onUnitChange(newUnit)
        onValueChange(
            if (convertToDefault) newUnit.convertTo(newUnit.getDefaultSaveUnitType()).value as VALUE_TYPE else newValue
        )
    }
}

/**
 * The decoration box of [TextFieldWithUnit]: label, text, unit and icons in one row.
 */
internal fun textFieldDecorationBox(
    paddingValues: PaddingValues,
    leadingIcon: (@Composable () -> Unit)?,
    label: (@Composable () -> Unit)?,
    unitWidth: UnitWidth,
    iconTextColor: Color,
    labelTextColor: Color,
    customUnit: (@Composable () -> Unit)?,
    trailingTextColor: Color,
    trailingIcon: (@Composable () -> Unit)?,
    internalState: MutableState<TextFieldWithUnitDefaults.Unit>,
): @Composable (innerTextField: @Composable () -> Unit) -> Unit = { innerTextField ->
    TextFieldWithUnitCoreTextField(
        paddingValues = paddingValues,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        label = label,
        unitWidth = unitWidth,
        leadingIconColor = iconTextColor,
        labelColor = labelTextColor,
        customUnit = customUnit,
        state = internalState,
        trailingIconColor = trailingTextColor,
        coreTextField = innerTextField
    )
}
