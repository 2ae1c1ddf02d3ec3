/*
 * Draws the drawer sheet as a full-width Surface that carries the caller's swipe modifier. It lays
 * the drawer content out top-down in a Column and writes the sheet's measured height into the
 * passed MutableState.
 */
package de.belravia.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp

/**
 * The caller owns bottomDrawerHeight; this function only writes to it, each time the sheet's
 * global position is reported.
 */
@Composable
internal fun BottomDrawerSurface(
    swipeable: Modifier,
    drawerPeekHeight: Dp,
    bottomDrawerHeight: MutableState<Float>,
    drawerShape: Shape,
    drawerBackgroundColor: Color,
    drawerContentColor: Color,
    drawerElevation: Dp,
    drawerContent: @Composable ColumnScope.() -> Unit
) {
    // requiredHeightIn keeps the sheet at least drawerPeekHeight tall, even under tighter parent
    // constraints. The height callback is remembered per state object, so recompositions reuse one
    // lambda. It stores the pixel height as a Float: a 600 px sheet writes 600f.
    Surface(
        modifier = swipeable
            .fillMaxWidth()
            .requiredHeightIn(min = drawerPeekHeight)
            // Reports the measured drawer height back to the scaffold
            .onGloballyPositioned(
                remember(bottomDrawerHeight) {
                    { bottomDrawerHeight.value = it.size.height.toFloat() }
                }
            ),
        shape = drawerShape,
        color = drawerBackgroundColor,
        contentColor = drawerContentColor,
        elevation = drawerElevation
    ) {
        // The content lambda runs in this Column's scope, stacked from the top-start corner.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = drawerContent
        )
    }
}
