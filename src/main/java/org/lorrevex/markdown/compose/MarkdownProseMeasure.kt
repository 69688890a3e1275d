package org.lorrevex.markdown.compose

import androidx.compose.runtime.Immutable
import org.lorrevex.core.Ic
import org.lorrevex.core.ic

@Immutable
data class MarkdownProseMeasure(
    val enabled: Boolean = true,
    val fluidStart: Ic = 32.ic,
    val growthPerDoubling: Ic = 8.ic,
    val maximum: Ic = 48.ic,
) {
    /**
     * fluidStart must be positive because the resolver divides by it. maximum below fluidStart
     * would make width drop just past the threshold.
     */
    init {
        require(fluidStart.value.isFinite() && fluidStart.value > 0f)
        require(growthPerDoubling.value.isFinite() && growthPerDoubling.value > 0f)
        require(maximum.value.isFinite() && maximum.value >= fluidStart.value)
    }
}
