/*
 * Provides an empty composable body that draws nothing and skips to its group end when the flags
 * and composer allow.
 */
package de.belravia.compose

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object `ComposableSingletons$SpeedDialFloatingActionButtonKt` {
    // Composable content lambda kept as a single shared instance
    @Suppress("UNCHECKED_CAST")
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-985541867, false) {
            composer: Composer, changed: Int ->
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        }
    } as Function2<Composer, Int, Unit>
}
