/*
 * Draws an editable field that shows a value next to its unit label, built on BasicTextField with
 * Material TextField colors and an indicator line. The Kotlin class in unit.fieldType picks a
 * ValueType, and that choice drives text alignment, line limit, keyboard type, how the value is
 * rendered and how typed text is parsed back. Each edit is parsed into VALUE_TYPE and wrapped in a
 * new unit through withValue. That unit goes to onUnitChange, then onValueChange receives either
 * the raw value or the value converted to the default save unit type. The displayed text is always
 * rebuilt from the remembered state, so it only changes when the caller passes a new unit back.
 */
package de.belravia.compose.material

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldColors
import androidx.compose.material.TextFieldColorsWithIcons
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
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
 * readOnly defaults to asLabel, so a label-style field cannot be edited unless readOnly is passed
 * explicitly; asLabel also removes the minimum height and keeps the enabled text color.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable fun <UNIT_TYPE : UnitType, VALUE_TYPE> TextFieldWithUnit(
    modifier: Modifier = Modifier,
    /**
     * Select how the unit space is handle
     */
    unitWidth: UnitWidth = UnitWidth.NonFixed,
    /**
     * Standard TextField label
     */
    label: @Composable (() -> Unit)? = null,
    /**
     * Custom unit
     */
    customUnit: @Composable (() -> Unit)? = null,
    /**
     * Standard leading icon
     */
    leadingIcon: @Composable (() -> Unit)? = null,
    /**
     * Standard trailing icon
     */
    trailingIcon: @Composable (() -> Unit)? = null,
    /**
     * Unit to display
     */
    unit: IUnit<UNIT_TYPE, VALUE_TYPE>,
    /**
     * Standard enabled
     */
    enabled: Boolean = true,
    /**
     * Display the composable as label, not editable
     */
    asLabel: Boolean = false,
    /**
     * Standard readonly
     */
    readOnly: Boolean = asLabel,
    /**
     * Represent value in a certain way.
     */
    valueRepresentation: ValueRepresentation = ValueRepresentation(),
    /**
     * Is called when the value is changing
     */
    onValueChange: (VALUE_TYPE) -> Unit = {},
    /**
     * is called when the unit is changing
     */
    onUnitChange: (IUnit<UNIT_TYPE, VALUE_TYPE>) -> Unit = {},
    /**
     * The [onValueChange] callback is called with the current unit as a type of [VALUE_TYPE].
     * If [convertToDefaultSaveTargetType] is true, the value is converted to the default save unit type before
     */
    convertToDefaultSaveTargetType: Boolean = true,
    isError: Boolean = false,
    showIndicatorLine: Boolean = true,
    textStyle: TextStyle = LocalTextStyle.current.copy(fontWeight = FontWeight.Bold),
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions(),
    maxLines: Int = Int.MAX_VALUE,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    shape: Shape = TextFieldDefaults.TextFieldShape,
    colors: TextFieldColors = TextFieldDefaults.textFieldColors(MaterialTheme.colors.primary)
) {
    // Taken from the default locale and used both to render and to parse, so a German locale shows
    // and accepts a comma; the same value is written back into DecimalFormatSymbols in the parser.
    val defaultDecimalSeparator = DecimalFormatSymbols.getInstance().decimalSeparator
    val unitType = unit.getCurrentUnitType()
    // Only the first two paddings are passed, and the others keep their Material defaults; the
    // decoration row below applies them.
    val paddingValues = TextFieldDefaults.textFieldWithLabelPadding(0.dp, 5.dp)
    // Rebuilt whenever the caller supplies a different unit instance or the unit type changes; the
    // value is first converted into the current unit type, and a fieldType not listed here is
    // treated as Float.
    val stateValue = remember(unit, unitType) {
        mutableStateOf(
            ValueTextFieldValue(
                value = unit.convertTo(unitType).value,
                unit = unitType.unit,
                type = (when (unit.fieldType) {
                    String::class -> ValueType.String
                    Double::class -> ValueType.Double
                    Float::class -> ValueType.Float
                    Int::class -> ValueType.Int
                    Long::class -> ValueType.Long
                    else -> ValueType.Float
                })
            ))
    }
    // These three states keep what parsing would lose: a final separator and zeros in the
    // decimals. They are keyed only on unitType, so switching the unit type clears them.
    val lastCharDecimalSeperatorState = remember(unitType) {
        mutableStateOf(false)
    }
    val leadingZerosState = remember(unitType) {
        mutableStateOf(0)
    }
    val trailingZerosState = remember(unitType) {
        mutableStateOf(0)
    }
    val textColor = colors.textColor(enabled && (asLabel || !readOnly)).value
    val cursorColor = colors.cursorColor(isError).value
    val labelColor = colors.labelColor(enabled, isError, interactionSource).value
    // TextFieldColorsWithIcons can react to the interaction source; other color implementations
    // are asked with the two-argument form.
    val leadingIconColor = when (colors) {
        is TextFieldColorsWithIcons -> colors.leadingIconColor(enabled, isError, interactionSource)
        else -> colors.leadingIconColor(enabled, isError)
    }.value
    val trailingIconColor = when (colors) {
        is TextFieldColorsWithIcons -> colors.trailingIconColor(enabled, isError, interactionSource)
        else -> colors.trailingIconColor(enabled, isError)
    }.value
    // Text starts at the left, while numbers are right-aligned toward the unit label and limited
    // to one line below.
    val newTextStyle = textStyle.copy(color = textColor, textAlign = when (stateValue.value.type) {
        ValueType.String -> TextAlign.Start
        else -> TextAlign.End
    })
    val newMaxLines = when (stateValue.value.type) {
        ValueType.String -> maxLines
        else -> 1
    }
    // Remembered without a key, so the field type is fixed at the first composition even if the
    // value type later differs.
    val fieldType = remember {
        when (stateValue.value.type) {
            ValueType.String -> FieldType.Text
            ValueType.Float -> FieldType.FloatingPoint
            ValueType.Double -> FieldType.FloatingPoint
            ValueType.Int -> FieldType.Number
            ValueType.Long -> FieldType.Number
        }
    }
    val newKeyboardOptions = keyboardOptions.copy(keyboardType = when (stateValue.value.type) {
        ValueType.String -> KeyboardType.Text
        ValueType.Float -> KeyboardType.Decimal
        ValueType.Double -> KeyboardType.Decimal
        ValueType.Int -> KeyboardType.Number
        ValueType.Long -> KeyboardType.Number
    })
    // For Float and Double the formatted number is extended from the remembered states. Typing
    // "1," renders the number and then appends the separator. Typing "1,00" sets the zero count to
    // 2 and gives the number plus ",00". Typing "1,50" sets the trailing count to 1, so if the
    // representation renders 1.5 as "1,5", the result is "1,50".
    val stringRepresentation: String = when (stateValue.value.type) {
        ValueType.String -> valueRepresentation.string(stateValue.value.value as String)
        ValueType.Float -> buildString {
            append(valueRepresentation.float(stateValue.value.value as Float))
            when {
                lastCharDecimalSeperatorState.value && leadingZerosState.value == 0 && trailingZerosState.value == 0 -> {
                    append(defaultDecimalSeparator)
                }
                leadingZerosState.value > 0 -> {
                    append(defaultDecimalSeparator)
                    append((0 until leadingZerosState.value).joinToString("") { "0" })
                }
                trailingZerosState.value > 0 -> {
                    append((0 until trailingZerosState.value).joinToString("") { "0" })
                }
            }
        }
        ValueType.Double -> buildString {
            append(valueRepresentation.double(stateValue.value.value as Double))
            when {
                lastCharDecimalSeperatorState.value && leadingZerosState.value == 0 && trailingZerosState.value == 0 -> {
                    append(defaultDecimalSeparator)
                }
                leadingZerosState.value > 0 -> {
                    append(defaultDecimalSeparator)
                    append((0 until leadingZerosState.value).joinToString("") { "0" })
                }
                trailingZerosState.value > 0 -> {
                    append((0 until trailingZerosState.value).joinToString("") { "0" })
                }
            }
        }
        ValueType.Int -> valueRepresentation.int(stateValue.value.value as Int)
        ValueType.Long -> valueRepresentation.long(stateValue.value.value as Long)
    }
    // Returns null for input that does not parse. In that case no callback fires and the field
    // keeps showing the previous value; for example, "12a" in an Int field stays "12".
    val typeRepresentation: (String) -> VALUE_TYPE? = remember(stateValue, defaultDecimalSeparator) {
        val parseFloat: (string: String) -> Number? = { string: String ->
            val decimalSymbol =
                DecimalFormatSymbols.getInstance().apply { this.decimalSeparator = defaultDecimalSeparator }
            try {
                // "0.#" with the locale separator parses decimal text into a Number.
                // DecimalFormat.parse(String) reads from the start and may stop before the end,
                // and a ParseException yields null.
                DecimalFormat("0.#", decimalSymbol).parse(string)
            } catch (error: ParseException) {
                null
            }
        }
        { string: String ->
            when (stateValue.value.type) {
                ValueType.String -> string
                ValueType.Float -> parseFloat(string)?.toFloat()
                ValueType.Int -> string.toIntOrNull()
                ValueType.Long -> string.toLongOrNull()
                ValueType.Double -> parseFloat(string)?.toDouble()
            } as VALUE_TYPE?
        }
    }
    // Selection handles use the cursor color, and the selection background uses the same color at
    // 40% alpha.
    val newTextSelectionColors = TextSelectionColors(
        handleColor = cursorColor,
        backgroundColor = cursorColor.copy(alpha = 0.4f)
    )
    CompositionLocalProvider(LocalTextSelectionColors provides newTextSelectionColors) {
        // The value comes from the state and not from the typed text, so what the user sees is
        // always the re-rendered number after the caller's update.
        BasicTextField(
            value = stringRepresentation,
            onValueChange = { stringValue ->
                if (fieldType == FieldType.FloatingPoint) {
                    // Zeros and a trailing separator get lost when parsing, so they are remembered for display
                    val decimals = if (stringValue.contains(defaultDecimalSeparator)) {
                        // Only the part after the last separator counts as decimals; without a
                        // separator the decimals are empty and all zero states reset.
                        stringValue.substringAfterLast(defaultDecimalSeparator)
                    } else {
                        ""
                    }
                    // A trailing separator is flagged separately because "1," parses to the same
                    // number as "1".
                    lastCharDecimalSeperatorState.value = stringValue.endsWith(defaultDecimalSeparator)
                    // All-zero decimals such as "00" are stored as a count of zeros after the
                    // separator; the parsed number has no fraction, so the separator itself must
                    // be re-added.
                    if (decimals.isNotEmpty() && decimals.all { it == '0' }) {
                        leadingZerosState.value = decimals.length
                        trailingZerosState.value = 0
                    } else {
                        leadingZerosState.value = 0
                        // For mixed decimals, only the zeros at the end are counted; "250" trimmed
                        // to "25" gives 1.
                        trailingZerosState.value = decimals.length - decimals.trimEnd('0').length
                    }
                }
                typeRepresentation(stringValue)?.let { newValue ->
                    val newUnit = unit.withValue(newValue, unitType)
                    onUnitChange(newUnit)
                    if (convertToDefaultSaveTargetType) {
                        // Converts to the unit's default save type before reporting, so the caller
                        // stores values in one unit regardless of which unit is displayed.
                        onValueChange(newUnit.convertTo(newUnit.getDefaultSaveUnitType()).value as VALUE_TYPE)
                    } else {
                        onValueChange(newValue)
                    }
                }
            },
            modifier = modifier
                .background(color = Color.Transparent, shape = shape)
                .then(if (showIndicatorLine && !readOnly) with(TextFieldDefaults) {
                    // The indicator line is drawn only when showIndicatorLine is set and the field
                    // is editable.
                    Modifier.indicatorLine(
                        enabled,
                        isError,
                        interactionSource,
                        colors
                    )
                } else Modifier)
                .defaultMinSize(
                    minWidth = TextFieldDefaults.MinWidth,
                    minHeight = if (asLabel) 0.dp else TextFieldDefaults.MinHeight
                ),
            enabled = enabled,
            readOnly = readOnly,
            textStyle = newTextStyle,
            keyboardOptions = newKeyboardOptions,
            keyboardActions = keyboardActions,
            maxLines = newMaxLines,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            cursorBrush = SolidColor(cursorColor),
            decorationBox = @Composable { innerTextField ->
                Row(
                    modifier = Modifier.padding(paddingValues),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    leadingIcon?.let {
                        CompositionLocalProvider(LocalContentColor provides leadingIconColor, content = it)
                    }
                    // The label and the text share the remaining width, which pushes the unit and
                    // trailing icon to the end.
                    Column(modifier = Modifier.weight(1f)) {
                        label?.let {
                            CompositionLocalProvider(LocalContentColor provides labelColor, content = it)
                        }
                        innerTextField()
                    }
                    // Both fixed variants give the unit box a minimum width, so units line up
                    // across fields; any other UnitWidth leaves it at its natural size.
                    val unitModifier = when (unitWidth) {
                        is UnitWidth.SharedFixed -> Modifier.widthIn(min = unitWidth.width)
                        is UnitWidth.IndividualFixed -> Modifier.widthIn(min = unitWidth.width)
                        else -> Modifier
                    }
                    Box(modifier = unitModifier, contentAlignment = Alignment.CenterEnd) {
                        if (customUnit != null) {
                            customUnit()
                        } else {
                            // The unit is a string resource id and is drawn in the leading icon
                            // color; when there is no unit id, nothing is shown.
                            stateValue.value.unit?.let {
                                Text(text = stringResource(it), color = leadingIconColor)
                            }
                        }
                    }
                    // The trailing icon only appears while the field can be edited.
                    if (!readOnly) {
                        trailingIcon?.let {
                            CompositionLocalProvider(LocalContentColor provides trailingIconColor, content = it)
                        }
                    }
                }
            }
        )
    }
}
