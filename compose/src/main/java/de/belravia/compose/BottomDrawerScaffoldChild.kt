/*
 * Lays out the scaffold body as an optional top bar stacked above a box that holds the screen
 * content with a scrim drawn over it. The content's bottom padding is at least the drawer peek
 * height. The scrim's fraction follows how far the bottom drawer has moved from peek toward full
 * height, and closing the scrim collapses the drawer only when gestures are enabled.
 */
package de.belravia.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun BottomDrawerScaffoldChild(
    backgroundColor: Color,
    contentColor: Color,
    topBar: (@Composable () -> Unit)?,
    content: @Composable (PaddingValues) -> Unit,
    drawerPeekHeight: Float,
    scaffoldPaddingValues: PaddingValues,
    scaffoldState: BottomDrawerScaffoldState,
    fullHeight: Float,
    peekHeightPx: Float,
    bottomDrawerHeight: MutableState<Float>,
    drawerScrimColor: Color,
    gesturesEnabled: Boolean,
    scope: CoroutineScope
) {
    Surface(
        color = backgroundColor,
        contentColor = contentColor,
        elevation = 0.dp
    ) {
        Column (
            modifier = Modifier.fillMaxSize()
        ) {
            topBar?.invoke()
            Box(
                contentAlignment = Alignment.TopStart
            ) {
                val bottomPadding = scaffoldPaddingValues.calculateBottomPadding().value
                // Keeps the content clear of the scaffold's own bottom inset, e.g. peek 56 with
                // inset 80 pads by 80.
                val drawerPeek = drawerPeekHeight.coerceAtLeast(bottomPadding)
                content(PaddingValues(bottom = drawerPeek.dp))
                val drawerIsExpanded = scaffoldState.bottomDrawerState.isExpanded
                Scrim(
                    open = drawerIsExpanded,
                    onClose = {
                        if (gesturesEnabled) {
                            // collapse is suspending, so it runs in the supplied scope rather than
                            // inside the click callback.
                            scope.launch {
                                scaffoldState.bottomDrawerState.collapse()
                            }
                        }
                    },
                    fraction = remember(fullHeight, peekHeightPx, bottomDrawerHeight, scaffoldState) {
                        {
                            // Share of the drawer's travel between peek and full height that is dragged open
                            val travel = bottomDrawerHeight.value - peekHeightPx
                            // Read on each call of the lambda, so the fraction tracks the live
                            // offset rather than a value captured at composition.
                            val offset = scaffoldState.bottomDrawerState.offset.value
                            // E.g. full 1000, peek 100, drawer height 600 gives travel 500, and
                            // offset 650 gives (1000-100-650)/500 = 0.5. A travel of zero or less
                            // yields 0 instead of dividing by it.
                            if (travel <= 0f) 0f else ((fullHeight - peekHeightPx - offset) / travel).coerceIn(0f, 1f)
                        }
                    },
                    color = drawerScrimColor
                )
            }
        }
    }
}
