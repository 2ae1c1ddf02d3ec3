/*
 * Builds display text for a unit value during composition. It converts the value into the current
 * unit type and formats the number with a DecimalFormat pattern. When asked, it appends the label
 * from that unit's string resource. The properties pass the pattern from LocalUiFormatPattern into
 * string.
 */
package de.belravia.compose.unit

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import kotlin.reflect.KClass

abstract class BaseUnit<UNIT_TYPE : UnitType, VALUE_TYPE>(
    override val value: VALUE_TYPE?,
    val type: UNIT_TYPE,
    override val fieldType: KClass<*> = Float::class,
) : IUnit<UNIT_TYPE, VALUE_TYPE> {

    override val valueString: String
        @Composable
        get() = string(LocalUiFormatPattern.current, unit = false)

    override val string: String
        @Composable
        get() = string(LocalUiFormatPattern.current, unit = true)

    override val unit: String
        @Composable
        get() = getCurrentUnitType().unit?.let { stringResource(id = it) } ?: ""

    @Composable
    override fun string(uiFormatPattern: String, unit: Boolean): String {
        val currentUnit = getCurrentUnitType()
        // A null converted value leaves the number part empty, so with unit=true the result is a
        // space followed by the label.
        val valueStringStart = convertTo(currentUnit).value
            ?.let { DecimalFormat(uiFormatPattern, DecimalFormatSymbols.getInstance()).format(it) }
            ?: ""
        // The unit label is only appended when requested
        return "$valueStringStart${if (unit) currentUnit.unit?.let { " ${stringResource(id = it)}" } ?: "" else ""}"
    }
}
