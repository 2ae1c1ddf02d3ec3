/*
 * Formats nullable Float and Double values with a DecimalFormat pattern and default-locale
 * symbols, returning an empty string for null.
 */
package de.belravia.compose.textfield.unit.extensions

import androidx.compose.runtime.Composable
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

@Composable
fun Float?.uiFormat(pattern: String = "#.#####") =
    this?.let {
        // With the default pattern, 1.5f becomes "1.5", or "1,5" in a German locale, and 1.234567
        // rounds to "1.23457".
        DecimalFormat(pattern, DecimalFormatSymbols.getInstance()).format(it)
    } ?: ""

@Composable
fun Double?.uiFormat(pattern: String = "#.#####") =
    this?.let {
        DecimalFormat(pattern, DecimalFormatSymbols.getInstance()).format(it)
    } ?: ""
