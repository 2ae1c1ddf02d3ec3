/*
 * Runs BottomDrawerScaffold under Robolectric with a 200 dp drawer and a 56 dp peek. The tests
 * check the peek position, expansion by animation and by swipe, and collapsing by a scrim tap.
 * show captures the scaffold state and a coroutine scope from composition, so tests can animate
 * the drawer from outside it.
 */
package de.belravia.compose

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTopPositionInRootIsEqualTo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalMaterialApi::class)
@RunWith(RobolectricTestRunner::class)
class BottomDrawerScaffoldTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var state: BottomDrawerScaffoldState
    private lateinit var scope: CoroutineScope
    /**
     * runOnIdle waits until recomposition and running animations settle before reading the state.
     */
    private val isExpanded get() = compose.runOnIdle { state.bottomDrawerState.isExpanded }

    private fun show(gesturesEnabled: Boolean = true) = compose.setContent {
        state = rememberBottomDrawerScaffoldState()
        scope = rememberCoroutineScope()
        BottomDrawerScaffold(
            drawerContent = { Text("Drawer", Modifier.height(200.dp)) },
            scaffoldState = state,
            drawerGesturesEnabled = gesturesEnabled,
            drawerPeekHeight = 56.dp
        ) { padding -> Text("Body", Modifier.padding(padding)) }
    }

    private fun expandAndTapTheScrim() {
        // The launch returns at once; the next runOnIdle, inside isExpanded, waits for the
        // animation to finish.
        compose.runOnIdle { scope.launch { state.bottomDrawerState.animateTo(BottomDrawerValue.Expanded) } }
        assertTrue(isExpanded)
        // A tap 10 px from the top lies far above the 200 dp sheet, on the scrim over the body.
        compose.onRoot().performTouchInput { click(Offset(centerX, 10f)) }
    }

    @Test
    fun showsBodyAndPeekingDrawerAndCollapsesOnAScrimTap() {
        show()
        compose.onNodeWithText("Body").assertIsDisplayed()
        val screenHeight = compose.onRoot().getUnclippedBoundsInRoot().bottom
        // The sheet's top is the root's bottom less the 56 dp peek.
        compose.onNodeWithText("Drawer").assertIsDisplayed().assertTopPositionInRootIsEqualTo(screenHeight - 56.dp)
        assertFalse(isExpanded)

        expandAndTapTheScrim()

        assertFalse(isExpanded)
    }

    @Test
    fun scrimTapDoesNotCollapseWhileGesturesAreDisabled() {
        show(gesturesEnabled = false)
        expandAndTapTheScrim()

        // With drawerGesturesEnabled false, the scrim tap is expected to leave the drawer
        // expanded, just as swipes are turned off.
        assertTrue(isExpanded)
    }

    @Test
    fun swipeUpOnThePeekingDrawerExpandsIt() {
        show()
        // The swipe starts 10 px above the bottom, inside the 56 dp peek, and ends mid-screen.
        compose.onRoot().performTouchInput { swipeUp(startY = bottom - 10f, endY = centerY) }

        assertTrue(isExpanded)
    }
}
