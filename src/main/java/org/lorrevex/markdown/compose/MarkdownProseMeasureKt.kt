@file:JvmName("MarkdownProseMeasureKt")

package org.lorrevex.markdown.compose

import kotlin.math.floor
import kotlin.math.log2
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

internal fun resolveMarkdownProseMeasureCells(
    availableCells: Float,
    policy: MarkdownProseMeasure,
): Float {
    require(availableCells.isFinite() && availableCells >= 0f)
    if (availableCells <= policy.fluidStart.value) return availableCells
    // Width grows by growthPerDoubling for each doubling of the space beyond fluidStart.
    val target =
        (
            policy.fluidStart.value +
                policy.growthPerDoubling.value * log2(availableCells / policy.fluidStart.value)
        ).coerceAtMost(policy.maximum.value)
    // With defaults, 64 cells gives 32 + 8·log2(2) = 40, and 128 gives 48, the cap. The floor
    // yields whole cells, never below 1.
    return floor(target).coerceAtLeast(1f)
}
