/*
 * Builds the inner row of a text field that shows a unit: an optional leading icon, an optional
 * label, the input content, a unit slot and an optional trailing icon, placed from start to end
 * and centred vertically. Horizontal padding comes from paddingValues, resolved for the current
 * layout direction and reduced on sides that hold an icon. The icons and the label take their
 * colours through LocalContentColor. The unit slot shows customUnit when given, otherwise the
 * string resource of the unit held in state.
 */
package de.belravia.compose.material3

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
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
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

@Composable
internal fun TextFieldWithUnitCoreTextField(
    paddingValues: PaddingValues,
    leadingIcon: @Composable (() -> Unit)?,
    trailingIcon: @Composable (() -> Unit)?,
    label: @Composable (() -> Unit)?,
    unitWidth: UnitWidth,
    leadingIconColor: Color,
    labelColor: Color,
    customUnit: @Composable (() -> Unit)?,
    state: MutableState<TextFieldWithUnitDefaults.Unit>,
    trailingIconColor: Color,
    coreTextField: @Composable () -> Unit,
) {
    val layoutDirection = LocalLayoutDirection.current
    // Start and end are resolved against the layout direction, so in right-to-left layouts start
    // is the right edge.
    val textFieldStartPadding = paddingValues.calculateStartPadding(layoutDirection)
    val textFieldEndPadding = paddingValues.calculateEndPadding(layoutDirection)

    // Sides that show an icon get 12.dp less padding, never below zero
    val upperStartPadding = if (leadingIcon == null) {
        textFieldStartPadding
    } else {
        (textFieldStartPadding - 12.dp).coerceAtLeast(0.dp)
    }
    // With an end padding of 16.dp and a trailing icon this gives 4.dp; with 8.dp the result is
    // clamped to 0.dp.
    val upperEndPadding = if (trailingIcon == null) {
        textFieldEndPadding
    } else {
        (textFieldEndPadding - 12.dp).coerceAtLeast(0.dp)
    }
    val upperRowPaddings = Modifier.padding(
        start = upperStartPadding,
        end = upperEndPadding
    )

    // spacedBy(5.dp) puts 5.dp only between children that are actually emitted, so absent icons or
    // label leave no gap.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .then(upperRowPaddings),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (leadingIcon != null) {
            // The icon slot is at least 48.dp by 48.dp, or larger if the icon needs more.
            Box(
                modifier = Modifier
                    .layoutId("Leading")
                    .defaultMinSize(
                        minWidth = 48.dp,
                        minHeight = 48.dp
                    ),
                contentAlignment = Alignment.Center
            ) {
                CompositionLocalProvider(
                    LocalContentColor provides leadingIconColor
                ) {
                    leadingIcon.invoke()
                }
            }
        }
        if (label != null) {
            // Label and input both have weight 1, so the width left after the unit and icons are
            // measured is split evenly between them; the label fills its half.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .layoutId("Label"),
                contentAlignment = Alignment.TopStart
            ) {
                CompositionLocalProvider(
                    LocalContentColor provides labelColor
                ) {
                    label.invoke()
                }
            }
        }
        // fill = false lets the input be narrower than its weighted share, and CenterEnd keeps it
        // next to the unit; without a label it may grow into all remaining width.
        Box(
            modifier = Modifier
                .weight(1f, false)
                .layoutId("TextField"),
            contentAlignment = Alignment.CenterEnd
        ) {
            coreTextField.invoke()
        }
        Box(
            modifier = Modifier
                .layoutId("TextFieldUnit")
                .then(
                    when (unitWidth) {
                        is UnitWidth.Width -> {
                            // requiredWidth fixes the slot to this width even against the row's
                            // constraints; any other UnitWidth lets the unit size itself to its
                            // content.
                            Modifier.requiredWidth(unitWidth.width)
                        }

                        else -> {
                            Modifier
                        }
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // customUnit takes precedence over state. Reading state.value here recomposes the slot
            // when the unit changes. A null unit shows no text, but the slot keeps any required
            // width.
            if (customUnit != null) {
                customUnit.invoke()
            } else {
                state.value.unit?.let {
                    Text(
                        text = stringResource(it),
                    )
                }
            }
        }
        if (trailingIcon != null) {
            // Mirrors the leading icon slot, using trailingIconColor.
            Box(
                modifier = Modifier
                    .layoutId("Trailing")
                    .defaultMinSize(
                        minWidth = 48.dp,
                        minHeight = 48.dp
                    ),
                contentAlignment = Alignment.Center
            ) {
                CompositionLocalProvider(
                    LocalContentColor provides trailingIconColor
                ) {
                    trailingIcon.invoke()
                }
            }
        }
    }

}
