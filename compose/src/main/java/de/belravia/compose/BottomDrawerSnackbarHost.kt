/*
 * Places the caller's snackbar host in a Box aligned to the top start, handing it the snackbar
 * host state held by the given scaffold state.
 */
package de.belravia.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

@Composable
internal fun BottomDrawerSnackbarHost(
    snackbarHost: @Composable (SnackbarHostState) -> Unit,
    scaffoldState: BottomDrawerScaffoldState
) {
    Box(contentAlignment = Alignment.TopStart) {
        snackbarHost(scaffoldState.snackbarHostState)
    }
}
