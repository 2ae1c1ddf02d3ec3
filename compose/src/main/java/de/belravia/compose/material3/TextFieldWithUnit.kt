package de.belravia.compose.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.MaterialTheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import de.belravia.compose.unit.IUnit
import de.belravia.compose.unit.UnitType

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException

/**
 * The text field with unit can form a unique user interface element
 * for example for measurement data entry. Thus it can be used as a measurement text field, where
 * the user can press on the unit text/symbol to change the unit.
 *
 * @param modifier the [Modifier] to be applied to this text field
 * @param unitWidth the width behaviour of the unit section
 * @param label optional label to display inside the text field container
 * @param customUnit a custom unit composable. If null the unit symbol of the measurement unit will be automatically rendered.
 * @param leadingIcon optional leading icon to be displayed at the beginning of the text field container
 * @param trailingIcon optional trailing icon to be displayed at the end of the text field container
 * @param unit the [IUnit] to display in the text field
 * @param enabled the enabled state of this text field. When `false`, this component will not
 * respond to user input, and it will appear visually disabled and disabled to accessibility
 * services.
 * @param asLabel if text field with unit should be rendered in read only mode and only be used as a label.
 * @param readOnly controls the editable state of this text field. When `true`, the text
 * cannot be modified. Defaults to [asLabel].
 * @param valueRepresentation optional configuration to format and represent the value
 * @param onValueChange callback to retrieve changes on the value as generic value type which is seted by the
 * representation
 * @param onUnitChange callback to retrieve changes on the unit
 * also changes the value to the new value
 * @param convertToDefaultSaveTargetType if true the value changes
 * based on [IUnit.getDefaultSaveUnitType] are already converted
 * @param isError indicates if the text field is in an error state.
 * @param showIndicatorLine indicates if the indicator line of the text field should be visible
 * @param textStyle the text style of the text field
 * @param visualTransformation the visual transformation (like using password filed) for the input text
 * @param keyboardOptions software keyboard options that contains configuration such as
 * [KeyboardType] and [ImeAction].
 * @param maxLines indicates the text fields max lines amount.
 * @param interactionSource The [MutableInteractionSource] representing the stream of [Interaction]s
 * for this text field. You can create and pass in your own remembered [MutableInteractionSource]
 * if you want to observe [Interaction]s and customize the appearance / behavior of this text
 * field for different [Interaction]s.
 * @param shape the shape of this text field's container
 * @param colors the [TextFieldColors] used for this text field
 */
@Composable
fun <UNIT_TYPE : UnitType, VALUE_TYPE : Any> TextFieldWithUnit(
    modifier: Modifier = Modifier,
    unitWidth: UnitWidth = UnitWidth.NonFixed,
    label: (@Composable () -> Unit)? = null,
    customUnit: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    unit: IUnit<UNIT_TYPE, VALUE_TYPE>,
    enabled: Boolean = true,
    asLabel: Boolean = false,
    readOnly: Boolean = asLabel,
    valueRepresentation: ValueRepresentation = ValueRepresentation(),
    onValueChange: (VALUE_TYPE) -> Unit = {},
    onUnitChange: (changed: IUnit<UNIT_TYPE, VALUE_TYPE>) -> Unit = {},
    convertToDefaultSaveTargetType: Boolean = true,
    isError: Boolean = false,
    showIndicatorLine: Boolean = true,
    textStyle: TextStyle = LocalTextStyle.current.copy(fontWeight = FontWeight.Bold),
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions(),
    maxLines: Int = Int.MAX_VALUE,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    shape: Shape = TextFieldDefaults.shape,
    colors: TextFieldColors =
        TextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colors.primary,
            unfocusedTextColor = MaterialTheme.colors.primary
        )
) {
    // These Material3 colours are used only by indicatorLine. Indicator colours are not copied, so
    // the line keeps the Material3 defaults.
    val colorsMaterial3 = androidx.compose.material3.TextFieldDefaults.colors(
        focusedTextColor = colors.focusedTextColor,
        unfocusedTextColor = colors.unfocusedTextColor,
        disabledTextColor = colors.disabledTextColor,
        errorTextColor = colors.errorTextColor,
        cursorColor = colors.cursorColor,
        errorCursorColor = colors.errorCursorColor,
        focusedLeadingIconColor = colors.focusedLeadingIconColor,
        unfocusedLeadingIconColor = colors.unfocusedLeadingIconColor,
        disabledLeadingIconColor = colors.disabledLeadingIconColor,
        errorLeadingIconColor = colors.errorLeadingIconColor,
        focusedTrailingIconColor = colors.focusedTrailingIconColor,
        unfocusedTrailingIconColor = colors.unfocusedTrailingIconColor,
        disabledTrailingIconColor = colors.disabledTrailingIconColor,
        errorTrailingIconColor = colors.errorTrailingIconColor,
        focusedLabelColor = colors.focusedLabelColor,
        unfocusedLabelColor = colors.unfocusedLabelColor,
        disabledLabelColor = colors.disabledLabelColor,
        errorLabelColor = colors.errorLabelColor
    )

    // This is read from the default locale on every recomposition. typeRepresentation is keyed on
    // it, so a different separator rebuilds the parser, and display and parsing stay on the same
    // character.
    val defaultSeperator = DecimalFormatSymbols.getInstance().decimalSeparator
    val currentTargetUnitType = unit.getCurrentUnitType()

    // Start padding is 0 because the leading icon section, when present, provides the spacing. End
    // padding of 5.dp separates the text from the unit section.
    val paddingValues =
        androidx.compose.material3.TextFieldDefaults.contentPaddingWithLabel(
            start = 0.dp,
            end = 5.dp
        )

    // The internal state is reset whenever the unit instance or its current unit type changes.
    val internalState = remember(unit, currentTargetUnitType) {
        mutableStateOf(
            ValueTextFieldValue(
                value = unit.convertTo(currentTargetUnitType).value,
                symbol = currentTargetUnitType.unit,
                type = when (unit.fieldType) {
                    // Any field class not listed here is treated as Float. The `as` casts further
                    // down assume the stored value really has the mapped type.
                    String::class -> ValueType.String
                    Float::class -> ValueType.Float
                    Double::class -> ValueType.Double
                    Long::class -> ValueType.Long
                    Int::class -> ValueType.Int
                    else -> ValueType.Float
                }
            )
        )
    }

    // A read-only field that is not a label gets the disabled text colour. A label keeps the
    // enabled colour unless enabled is false.
    val textColor = colors.textColor(
        enabled && (asLabel || !readOnly), readOnly, isError, interactionSource
    ).value

    val cursorColor = colors.cursorColor(isError).value


    val labelTextColor = colors.labelColor(
        enabled,
        isError,
        interactionSource
    ).value

    val iconTextColor = colors.leadingIconColor(
        enabled,
        isError,
        interactionSource
    ).value

    val trailingTextColor = colors.trailingIconColor(
        enabled,
        isError,
        interactionSource
    ).value

    //direction of the text alignment depending on the selected type of input value
    val textAlignment: TextAlign = when (internalState.value.type) {
        ValueType.String -> TextAlign.Start
        ValueType.Int, ValueType.Long, ValueType.Float, ValueType.Double -> TextAlign.End
    }
    // Numbers are end-aligned so they sit next to the unit symbol. Strings start-aligned.
    val mergedTextStyle = textStyle.copy(color = textColor, textAlign = textAlignment)


    //only string values may span multiple lines
    val maxLineUpdate = when (internalState.value.type) {
        ValueType.String -> maxLines
        else -> 1
    }

    //field type derived from the type of the value
    val fieldType: FieldType =
        remember {
            when (internalState.value.type) {
                ValueType.String -> FieldType.Text
                ValueType.Int, ValueType.Long -> FieldType.Number
                ValueType.Float, ValueType.Double -> FieldType.FloatingPoint
            }
        }

    // These states are keyed on the unit type alone: typing keeps them, a unit change resets them.
    // They go to textChangeHandler as mutable state. Here they are only read to rebuild the text.
    val lastCharIsDecimalSeperator = remember(currentTargetUnitType) { mutableStateOf(false) }
    val currentZeroState = remember(currentTargetUnitType) { mutableStateOf(0) }
    val afterDotZeroState = remember(currentTargetUnitType) { mutableStateOf(0) }

    //keyboard type depending on the type of the value
    val modifierKeyboardOptions: KeyboardOptions = keyboardOptions.copy(
        keyboardType = when (internalState.value.type) {
            ValueType.String -> KeyboardType.Text
            ValueType.Float -> KeyboardType.Decimal
            ValueType.Int, ValueType.Long -> KeyboardType.Number
            ValueType.Double -> KeyboardType.Decimal
        }
    )

    // Formatting the value with the ValueRepresentation, keeping typed separators and zeros
    val stringRepresentation: String = when (internalState.value.type) {
        ValueType.String -> {
            valueRepresentation.string(internalState.value.value as String)
        }

        ValueType.Int -> {
            valueRepresentation.int(internalState.value.value as Int)
        }

        ValueType.Long -> {
            valueRepresentation.long(internalState.value.value as Long)
        }

        ValueType.Float -> {
            val sb = StringBuilder()

            sb.append(valueRepresentation.float(internalState.value.value as Float))

            // The parsed number cannot hold a trailing separator or trailing zeros, so these
            // states rebuild them. A lone separator is appended only while both zero counts are 0.
            if (lastCharIsDecimalSeperator.value
                && currentZeroState.value == 0
                && afterDotZeroState.value == 0
            ) {
                sb.append(defaultSeperator)
            } else {
                // A positive currentZeroState appends the separator and then that many zeros. With
                // '.' as separator and a count of 2, "…" becomes "….00".
                if (currentZeroState.value > 0) {
                    sb.append(defaultSeperator)
                    sb.append(
                        ((0 until currentZeroState.value).joinToString("") {
                            "0"
                        })
                    )
                } else if (afterDotZeroState.value > 0) {
                    sb.append(
                        ((0 until afterDotZeroState.value).joinToString("") {
                            "0"
                        })
                    )
                }
            }
            sb.toString()
        }

        ValueType.Double -> {
            val sb = StringBuilder()

            sb.append(valueRepresentation.double(internalState.value.value as Double))

            // Same rebuild of the typed separator and trailing zeros as in the Float branch.
            if (lastCharIsDecimalSeperator.value
                && currentZeroState.value == 0
                && afterDotZeroState.value == 0
            ) {
                sb.append(defaultSeperator)
            } else {
                if (currentZeroState.value > 0) {
                    sb.append(defaultSeperator)
                    sb.append(
                        ((0 until currentZeroState.value).joinToString("") {
                            "0"
                        })
                    )
                } else if (afterDotZeroState.value > 0) {
                    sb.append(
                        ((0 until afterDotZeroState.value).joinToString("") {
                            "0"
                        })
                    )
                }
            }
            sb.toString()
        }
    }

    // This is keyed on the state holder, which is replaced when the unit or its type changes. The
    // lambda reads the value type at call time, not at creation.
    val typeRepresentation: (String) -> VALUE_TYPE? = remember(internalState, defaultSeperator) {
        {
            when (internalState.value.type) {
                ValueType.String -> {
                    it
                }

                ValueType.Int -> {
                    // Empty or non-numeric text gives null here; the nullable cast below keeps it,
                    // so textChangeHandler ignores that input.
                    it.toIntOrNull()
                }

                ValueType.Long -> {
                    it.toLongOrNull()
                }

                ValueType.Float -> {
                    // The "0.#" pattern with the current separator parses "3,5" as 3.5 when ',' is
                    // the separator. parse reads only the leading number and throws ParseException
                    // when the text does not start with one, for example when it is empty.
                    val dformat =
                        DecimalFormat(
                            "0.#",
                            DecimalFormatSymbols.getInstance().also { symbols ->
                                symbols.decimalSeparator = defaultSeperator
                            }
                        )
                    val res = try {
                        dformat.parse(it)
                    } catch (e: ParseException) {
                        null
                    }

                    // parse may return a Long or a Double, and toFloat handles both.
                    res?.toFloat()
                }

                ValueType.Double -> {
                    val dformat =
                        DecimalFormat(
                            "0.#",
                            DecimalFormatSymbols.getInstance().also { symbols ->
                                symbols.decimalSeparator = defaultSeperator
                            }
                        )

                    val res = try {
                        dformat.parse(it)
                    } catch (e: ParseException) {
                        null
                    }
                    res?.toDouble()
                }
            } as VALUE_TYPE?
        }
    }

    // Selection handles use the cursor colour, and the selection background uses the same colour
    // at 40% alpha.
    val textSelectionColors = TextSelectionColors(
        handleColor = cursorColor,
        backgroundColor = cursorColor.copy(alpha = 0.4f)
    )

    // The handler receives the zero and separator state holders. That lets it record what the user
    // typed beyond the numeric value.
    val onTextInputChanged = textChangeHandler(
        valueType = fieldType,
        convertToDefault = convertToDefaultSaveTargetType,
        onValueChange = onValueChange,
        unit = unit,
        representation = typeRepresentation,
        currentTargetUnitType = currentTargetUnitType,
        onUnitChange = onUnitChange,
        defaultSeperator = defaultSeperator,
        lastCharIsDecimalSeperator = lastCharIsDecimalSeperator,
        currentZeroState = currentZeroState,
        afterDotZeroState = afterDotZeroState
    )

    // BasicTextField reads LocalTextSelectionColors, so the provider must wrap it.
    CompositionLocalProvider(LocalTextSelectionColors provides textSelectionColors) {
        val boxModifier =
            modifier
                .background(Color.Transparent, shape)
                .then(
                    if (showIndicatorLine && !readOnly) {
                        with(androidx.compose.material3.TextFieldDefaults) {
                            Modifier.indicatorLine(
                                enabled = enabled,
                                isError = isError,
                                interactionSource = interactionSource,
                                colors = colorsMaterial3
                            )
                        }
                    } else {
                        Modifier
                    }
                )
                .defaultMinSize(
                    minWidth = TextFieldDefaults.MinWidth,
                    minHeight = if (asLabel) 0.dp else TextFieldDefaults.MinHeight
                )

        // The shown text is always rebuilt from internalState and the zero states. It never comes
        // from BasicTextField's own buffer.
        BasicTextField(
            value = stringRepresentation,
            onValueChange = onTextInputChanged,
            modifier = boxModifier,
            enabled = enabled,
            readOnly = readOnly,
            textStyle = mergedTextStyle,
            keyboardOptions = modifierKeyboardOptions,
            keyboardActions = keyboardActions,
            maxLines = maxLineUpdate,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(cursorColor),
            visualTransformation = visualTransformation,
            decorationBox = textFieldDecorationBox(
                paddingValues = paddingValues,
                leadingIcon = leadingIcon,
                label = label,
                unitWidth = unitWidth,
                iconTextColor = iconTextColor,
                labelTextColor = labelTextColor,
                customUnit = customUnit,
                trailingTextColor = trailingTextColor,
                trailingIcon = trailingIcon,
                internalState = internalState,
            )
        )
    }
}
