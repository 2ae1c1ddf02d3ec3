package de.belravia.compose.unit.extensions

import androidx.compose.runtime.Composable
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

// Formats the number with the given DecimalFormat pattern; a null number yields an empty string.
@Composable
fun Float?.uiFormat(pattern: String? = "#.#####"): String =
    this?.let {
        // The default pattern keeps up to five fraction digits and drops trailing zeros: 1.234567
        // gives "1.23457" and 3.0 gives "3". The separator follows the default locale.
        DecimalFormat(
            pattern,
            DecimalFormatSymbols.getInstance()
        ).format(this)
    } ?: ""

@Composable
fun Double?.uiFormat(pattern: String? = "#.#####"): String =
    this?.let {
        DecimalFormat(
            pattern,
            DecimalFormatSymbols.getInstance()
        ).format(this)
    } ?: ""
