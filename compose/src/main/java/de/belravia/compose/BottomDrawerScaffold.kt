/*
 * Stacks a body, a draggable bottom sheet and a snackbar host in one full-size box, drawn in that
 * order so the sheet and snackbars lie over the body. BottomDrawerState is a SwipeableState with
 * two anchors, Collapsed and Expanded. The scaffold derives their pixel offsets from the box
 * height, the peek height and the measured sheet height. The sheet writes that height into a state
 * it shares with the body child. The sheet is moved by the state's offset, so dragging, animateTo
 * and collapse all move the same value.
 */
package de.belravia.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.BottomSheetScaffoldDefaults
import androidx.compose.material.DrawerDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.SwipeableState
import androidx.compose.material.contentColorFor
import androidx.compose.material.swipeable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

enum class BottomDrawerValue { Collapsed, Expanded }

/**
 * The state of the bottom drawer: collapsed, only its peek shows; expanded, the whole sheet shows.
 */
@OptIn(ExperimentalMaterialApi::class)
class BottomDrawerState(initialValue: BottomDrawerValue) : SwipeableState<BottomDrawerValue>(initialValue) {
    /**
     * currentValue is the anchor the state last settled at, so this stays false during a drag or
     * animation toward Expanded until it ends there.
     */
    val isExpanded: Boolean
        get() = currentValue == BottomDrawerValue.Expanded

    /**
     * Suspends until the animation to the Collapsed anchor ends, so it must run in a coroutine,
     * such as one launched from rememberCoroutineScope.
     */
    suspend fun collapse() = animateTo(BottomDrawerValue.Collapsed)
}

/**
 * remember has no key, so initialValue is read only on the first composition; a later argument
 * leaves the existing state as it is.
 */
@Composable
fun rememberBottomDrawerState(initialValue: BottomDrawerValue = BottomDrawerValue.Collapsed): BottomDrawerState =
    remember { BottomDrawerState(initialValue) }

class BottomDrawerScaffoldState(
    val bottomDrawerState: BottomDrawerState,
    val snackbarHostState: SnackbarHostState
)

/**
 * Keyed on both states, so handing in a different drawer or snackbar state builds a new holder,
 * while the same pair keeps the one already remembered.
 */
@Composable
fun rememberBottomDrawerScaffoldState(
    bottomDrawerState: BottomDrawerState = rememberBottomDrawerState(),
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() }
): BottomDrawerScaffoldState = remember(bottomDrawerState, snackbarHostState) {
    BottomDrawerScaffoldState(bottomDrawerState, snackbarHostState)
}

/**
 * A scaffold with a bottom drawer that peeks [drawerPeekHeight] above the bottom and is dragged up
 * to show its whole sheet. While it is open, a scrim darkens the body; a tap on it collapses the
 * drawer when [drawerGesturesEnabled].
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BottomDrawerScaffold(
    drawerContent: @Composable ColumnScope.() -> Unit,
    scaffoldState: BottomDrawerScaffoldState = rememberBottomDrawerScaffoldState(),
    topBar: (@Composable () -> Unit)? = null,
    snackbarHost: @Composable (SnackbarHostState) -> Unit = { SnackbarHost(it) },
    drawerGesturesEnabled: Boolean = true,
    drawerShape: Shape = MaterialTheme.shapes.large,
    drawerElevation: Dp = BottomSheetScaffoldDefaults.SheetElevation,
    drawerBackgroundColor: Color = MaterialTheme.colors.surface,
    drawerContentColor: Color = contentColorFor(drawerBackgroundColor),
    drawerPeekHeight: Dp = BottomSheetScaffoldDefaults.SheetPeekHeight,
    drawerScrimColor: Color = DrawerDefaults.scrimColor,
    backgroundColor: Color = MaterialTheme.colors.background,
    contentColor: Color = contentColorFor(backgroundColor),
    scaffoldPaddingValues: PaddingValues = PaddingValues(0.dp),
    content: @Composable (PaddingValues) -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Anchors are offsets in pixels from the top of this box, so the sheet's top sits at
        // fullHeight minus the height it shows.
        val fullHeight = constraints.maxHeight.toFloat()
        val peekHeightPx = with(LocalDensity.current) { drawerPeekHeight.toPx() }
        // Written by the drawer sheet once it is measured.
        val bottomDrawerHeight = remember { mutableStateOf(fullHeight) }
        val drawerState = scaffoldState.bottomDrawerState
        val scope = rememberCoroutineScope()
        // drawerPeekHeight.value is the bare number of dp, not pixels: 56.dp is passed as 56f,
        // while peekHeightPx carries the pixel figure.
        BottomDrawerScaffoldChild(
            backgroundColor = backgroundColor,
            contentColor = contentColor,
            topBar = topBar,
            content = content,
            drawerPeekHeight = drawerPeekHeight.value,
            scaffoldPaddingValues = scaffoldPaddingValues,
            scaffoldState = scaffoldState,
            fullHeight = fullHeight,
            peekHeightPx = peekHeightPx,
            bottomDrawerHeight = bottomDrawerHeight,
            drawerScrimColor = drawerScrimColor,
            gesturesEnabled = drawerGesturesEnabled,
            scope = scope
        )
        // The offset lambda reads drawerState.offset during placement, so a drag moves the sheet
        // without recomposing. Example: a box of 2000 px, a sheet of 800 px and a peek of 168 px
        // give Expanded at 1200 and Collapsed at 1832. When the sheet height equals the peek, both
        // keys are equal and mapOf keeps the later entry, so only Collapsed is left. With
        // resistance null, a drag is held between the outermost anchors.
        BottomDrawerSurface(
            swipeable = Modifier
                .offset { IntOffset(0, drawerState.offset.value.roundToInt()) }
                .swipeable(
                    state = drawerState,
                    // A sheet no taller than its peek has one anchor, and it stays collapsed.
                    anchors = mapOf(
                        fullHeight - bottomDrawerHeight.value to BottomDrawerValue.Expanded,
                        fullHeight - peekHeightPx to BottomDrawerValue.Collapsed
                    ),
                    orientation = Orientation.Vertical,
                    enabled = drawerGesturesEnabled,
                    resistance = null
                ),
            drawerPeekHeight = drawerPeekHeight,
            bottomDrawerHeight = bottomDrawerHeight,
            drawerShape = drawerShape,
            drawerBackgroundColor = drawerBackgroundColor,
            drawerContentColor = drawerContentColor,
            drawerElevation = drawerElevation,
            drawerContent = drawerContent
        )
        // Padding by the peek height keeps snackbars above the peeking sheet rather than under it.
        Box(Modifier.align(Alignment.BottomCenter).padding(bottom = drawerPeekHeight)) {
            BottomDrawerSnackbarHost(snackbarHost = snackbarHost, scaffoldState = scaffoldState)
        }
    }
}

/**
 * Draws [color] over the body at alpha [fraction]; a tap calls [onClose] only while [open].
 */
@Composable
internal fun Scrim(open: Boolean, onClose: () -> Unit, fraction: () -> Float, color: Color) {
    // pointerInput is keyed on onClose, so a new lambda restarts tap detection with it; while
    // closed, the scrim has no input modifier and takes no taps.
    val closeOnTap = if (open) Modifier.pointerInput(onClose) { detectTapGestures { onClose() } } else Modifier
    Canvas(Modifier.fillMaxSize().then(closeOnTap)) {
        // fraction is called inside the draw block, so a changing alpha redraws the canvas without
        // recomposing Scrim; at 0 the rectangle is invisible.
        drawRect(color = color, alpha = fraction())
    }
}
