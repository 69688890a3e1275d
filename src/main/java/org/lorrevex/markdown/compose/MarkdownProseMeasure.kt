/*
 * Turns an available width in cells into a prose line width: the data class holds a checked start
 * width, growth step and cap, and the function applies them.
 */
package org.lorrevex.markdown.compose

import androidx.compose.runtime.Immutable
import org.lorrevex.core.Ic
import org.lorrevex.core.ic
import kotlin.math.floor
import kotlin.math.log2

@Immutable
data class MarkdownProseMeasure(
    val enabled: Boolean = true,
    val fluidStart: Ic = 32.ic,
    val growthPerDoubling: Ic = 8.ic,
    val maximum: Ic = 48.ic,
) {
    init {
        require(fluidStart.value.isFinite() && fluidStart.value > 0f)
        require(growthPerDoubling.value.isFinite() && growthPerDoubling.value > 0f)
        require(maximum.value.isFinite() && maximum.value >= fluidStart.value)
    }
}

/**
 * With the defaults, 64 cells gives 32 + 8·log2(2) = 40, and 128 cells gives 32 + 8·2 = 48, which
 * is exactly the cap.
 */
internal fun resolveMarkdownProseMeasureCells(
    availableCells: Float,
    policy: MarkdownProseMeasure,
): Float {
    require(availableCells.isFinite() && availableCells >= 0f)
    // Widths up to fluidStart, zero included, are returned unchanged.
    if (availableCells <= policy.fluidStart.value) return availableCells
    // Width grows by growthPerDoubling for each doubling of the space beyond fluidStart.
    val target =
        (
            policy.fluidStart.value +
                policy.growthPerDoubling.value * log2(availableCells / policy.fluidStart.value)
        ).coerceAtMost(policy.maximum.value)
    // Rounds down to whole cells, never below one.
    return floor(target).coerceAtLeast(1f)
}
