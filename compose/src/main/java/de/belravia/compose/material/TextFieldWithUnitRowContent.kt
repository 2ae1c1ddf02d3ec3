/*
 * Lays out a text field as a single vertically centred row: optional leading icon, optional label,
 * the input itself, a unit slot, then an optional trailing icon, with 5dp between the children
 * that are present. Horizontal insets come from the given padding values, trimmed by 12dp on each
 * side that has an icon. The unit slot shows the custom unit composable when one is given, and
 * otherwise the string resource held in the shared text field state.
 */
package de.belravia.compose.material

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp

/**
 * Custom Layout for [TextFieldWithUnit].
 * Just a Row with a slot for the unit at the end.
 */
@Composable
internal fun TextFieldWithUnitRowContent(
    coreTextField: @Composable () -> Unit,
    paddingValues: PaddingValues,
    leadingIcon: @Composable (() -> Unit)?,
    trailingIcon: @Composable (() -> Unit)?,
    label: @Composable (() -> Unit)?,
    unitWidth: UnitWidth,
    leadingIconColor: Color,
    labelColor: Color,
    readOnly: Boolean,
    customUnit: (@Composable () -> Unit)?,
    state: MutableState<TextFieldState>,
    trailingIconColor: Color
) {
    // Start and end are resolved against the current layout direction, so in right-to-left layouts
    // the start inset lands on the right.
    val startTextFieldPadding = paddingValues.calculateStartPadding(LocalLayoutDirection.current)
    val endTextFieldPadding = paddingValues.calculateEndPadding(LocalLayoutDirection.current)

    // The inset is reduced by 12dp and clamped at zero; for example 16dp becomes 4dp, while 8dp
    // becomes 0dp rather than negative.
    val startPadding = if (leadingIcon != null) {
        (startTextFieldPadding - 12.dp).coerceAtLeast(0.dp)
    } else startTextFieldPadding

    val endPadding = if (trailingIcon != null) {
        (endTextFieldPadding - 12.dp).coerceAtLeast(0.dp)
    } else endTextFieldPadding

    // Only horizontal insets are applied, so the row keeps the full height it is given and its
    // children centre vertically within it.
    val insetsModifier = Modifier.padding(
        start = startPadding,
        top = 0.dp,
        end = endPadding,
        bottom = 0.dp
    )

    Row(
        modifier = Modifier
            .fillMaxSize()
            .then(insetsModifier),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {

        if (leadingIcon != null) {
            Box(
                modifier = Modifier
                    .layoutId("Leading")
                    .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                contentAlignment = Alignment.Center,
            ) {
                CompositionLocalProvider(
                    LocalContentColor provides leadingIconColor,
                    content = leadingIcon
                )
            }
        }

        // The label and the text field both use weight 1f, so with a label they split the leftover
        // width equally; without a label the text field takes all of it.
        if (label != null) {
            Box(
                modifier = Modifier
                    .weight(1f, fill = true)
                    .layoutId("Label"),
                contentAlignment = Alignment.TopStart
            ) {
                CompositionLocalProvider(
                    LocalContentColor provides labelColor,
                    content = label
                )
            }
        }

        // CenterEnd places the input against the end of its box, next to the unit slot.
        Box(
            modifier = Modifier
                .weight(1f)
                .layoutId("TextField"),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Read-only fields draw their input at half content alpha.
            CompositionLocalProvider(
                LocalContentAlpha provides if (readOnly) 0.5f else 1f,
                content = coreTextField
            )
        }

        // With a UnitWidth.Width the slot is forced to exactly that width regardless of incoming
        // constraints; otherwise it wraps its content.
        Box(
            modifier = Modifier
                .layoutId("TextFieldUnit")
                .then(
                    if (unitWidth is UnitWidth.Width) {
                        Modifier.requiredWidth(unitWidth.width)
                    } else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            // A custom unit takes precedence over the unit in the state; if neither is present the
            // slot stays empty.
            if (customUnit != null) {
                customUnit.invoke()
            } else {
                // The unit is used as a string resource id, and reading state.value here
                // recomposes the slot when the state changes.
                state.value.unit?.let {
                    Text(stringResource(it))
                }
            }
        }

        if (trailingIcon != null) {
            // Mirrors the leading icon slot: at least 48dp square, centred content, tinted through
            // LocalContentColor.
            Box(
                modifier = Modifier
                    .layoutId("Trailing")
                    .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp),
                contentAlignment = Alignment.Center
            ) {
                CompositionLocalProvider(
                    LocalContentColor provides trailingIconColor,
                    content = trailingIcon
                )
            }
        }
    }
}
