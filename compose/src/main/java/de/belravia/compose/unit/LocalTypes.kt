package de.belravia.compose.unit

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Provides the DecimalFormat pattern used to format unit values.
 * Reading it without a provided value throws an IllegalStateException.
 */
val LocalUiFormatPattern: ProvidableCompositionLocal<String> = compositionLocalOf<String> { throw IllegalStateException("LocalUiFormatPattern not present") }
