/*
 * Metre and kilometre lengths for the example, converted through each type's size in metres.
 */
package de.belravia.compose.example

import de.belravia.compose.unit.BaseUnit
import de.belravia.compose.unit.UnitType

/**
 * metres is the size of one unit in metres.
 */
enum class LengthType(override val unit: Int?, val metres: Float) : UnitType {
    M(R.string.unit_m, 1f),
    KM(R.string.unit_km, 1000f)
}

/** A length, shown in the unit type it is held in and saved in metres. */
class Length(value: Float?, type: LengthType) : BaseUnit<LengthType, Float>(value, type) {
    override fun getCurrentUnitType() = type
    override fun getDefaultSaveUnitType() = LengthType.M
    /**
     * Converts through metres: 1.5 km to M is 1.5 * 1000 / 1 = 1500, and a null value stays null.
     */
    override fun convertTo(unitType: LengthType) = Length(value?.let { it * type.metres / unitType.metres }, unitType)
    override fun withValue(value: Float, unitType: LengthType) = Length(value, unitType)
}
