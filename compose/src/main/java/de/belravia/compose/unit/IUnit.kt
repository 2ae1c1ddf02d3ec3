/*
 * Defines what a measured value with unit types provides to the text fields. It reports its value
 * and unit types, converts to another type, and makes copies with a new value, while the
 * composable getters format it for display. textChangeHandler relies on withValue, convertTo and
 * getDefaultSaveUnitType.
 */
package de.belravia.compose.unit

import androidx.compose.runtime.Composable
import kotlin.reflect.KClass

/**
 * A measured value with its unit types. The value is held in one unit type and shown in the current
 * one; concrete units (their unit types and conversions) are the library caller's.
 */
interface IUnit<UNIT_TYPE : UnitType, VALUE_TYPE> {
    val value: VALUE_TYPE?

    /**
     * The class of the value (String, Float, Double, Int or Long); it picks how a text field parses input.
     */
    val fieldType: KClass<*>

    val valueString: String
        @Composable get

    val string: String
        @Composable get

    val unit: String
        @Composable get

    @Composable
    fun string(uiFormatPattern: String, unit: Boolean): String

    fun getCurrentUnitType(): UNIT_TYPE

    fun getDefaultSaveUnitType(): UNIT_TYPE

    fun convertTo(unitType: UNIT_TYPE): IUnit<UNIT_TYPE, VALUE_TYPE>

    fun withValue(value: VALUE_TYPE, unitType: UNIT_TYPE): IUnit<UNIT_TYPE, VALUE_TYPE>
}
