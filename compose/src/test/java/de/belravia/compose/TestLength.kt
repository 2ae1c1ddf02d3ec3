/*
 * Supplies the length unit the text field tests use: a unit type enum with metre factors,
 * TestLength built on BaseUnit, and factories for Float and Int lengths. It also holds a record of
 * callback calls and FieldOf, which hosts a field the way a caller would.
 */
package de.belravia.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.belravia.compose.unit.BaseUnit
import de.belravia.compose.unit.IUnit
import de.belravia.compose.unit.UnitType
import kotlin.reflect.KClass

enum class LengthType(override val unit: Int?, val metres: Float) : UnitType {
    M(R.string.test_unit_m, 1f),
    KM(R.string.test_unit_km, 1000f)
}

/** A test unit: a length held in [type], shown in [current] and saved in metres. */
class TestLength<V>(
    value: V?,
    type: LengthType,
    fieldType: KClass<*>,
    private val current: LengthType,
    private val scale: (V, Float) -> V
) : BaseUnit<LengthType, V>(value, type, fieldType) {
    override fun getCurrentUnitType() = current
    override fun getDefaultSaveUnitType() = LengthType.M
    override fun convertTo(unitType: LengthType) =
        TestLength(value?.let { scale(it, type.metres / unitType.metres) }, unitType, fieldType, current, scale)
    /**
     * Replaces the value and held type but keeps current, so the display type does not change.
     */
    override fun withValue(value: V, unitType: LengthType) = TestLength(value, unitType, fieldType, current, scale)
}

fun floatLength(value: Float, type: LengthType, current: LengthType = type) =
    TestLength(value, type, Float::class, current) { v, factor -> v * factor }

/**
 * The Int scale truncates: 1500 m to km gives (1500 × 0.001f).toInt() = 1.
 */
fun intLength(value: Int, type: LengthType) = TestLength(value, type, Int::class, type) { v, factor -> (v * factor).toInt() }

/** What a field handed to its callbacks. */
class Calls<V> {
    val units = mutableListOf<IUnit<LengthType, V>>()
    val values = mutableListOf<V>()
}

/** Shows [field] for [start] the way a caller does: the unit from onUnitChange is passed back in. */
@Composable
fun <V> FieldOf(
    start: IUnit<LengthType, V>,
    calls: Calls<V>,
    field: @Composable (unit: IUnit<LengthType, V>, onUnitChange: (IUnit<LengthType, V>) -> Unit, onValueChange: (V) -> Unit) -> Unit
) {
    // remember has no key, so start is read only on the first composition.
    var unit by remember { mutableStateOf(start) }
    // Each unit is stored back, so the field recomposes with it, and is also recorded, as is each
    // value.
    field(unit, { unit = it; calls.units += it }, { calls.values += it })
}
