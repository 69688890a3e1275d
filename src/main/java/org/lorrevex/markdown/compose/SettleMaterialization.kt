/*
 * Waits 700 ms, then marks materialization as settled; cancelling during the wait leaves the flag
 * unchanged.
 */
package org.lorrevex.markdown.compose

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun settleMaterialization(materializationSettled: MutableState<Boolean>) {
    delay(700L)
    materializationSettled.value = true
}
