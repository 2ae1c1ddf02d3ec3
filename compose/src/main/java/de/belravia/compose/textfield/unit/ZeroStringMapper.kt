/*
 * Returns the string "0" for every integer index, ignoring the index itself.
 */
package de.belravia.compose.textfield.unit

internal object ZeroStringMapper : (Int) -> CharSequence {

    override fun invoke(index: Int) = "0"
}
