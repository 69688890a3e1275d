/*
 * Turns each scroll snapshot into per-block pixel heights, a visible block range and a scroll
 * direction. It writes these into shared Ref holders and then wakes a worker through a channel.
 * Measured heights replace estimates block by block, so the height list always has one entry per
 * block.
 */
package org.lorrevex.markdown.compose

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import org.lorrevex.markdown.MarkdownBlock

/**
 * Flow collector that maps each rebuilt scroll snapshot onto block heights,
 * visible range, and scroll direction.
 */
internal class MeasurementCollector<T>(
    private val latestHeightsPx: Ref.ObjectRef<List<Int>>,
    private val blocks: List<MarkdownBlock>,
    private val latestVisibleRange: Ref.ObjectRef<IntRange>,
    private val density: Density,
    private val viewportHeightPx: Int,
    private val latestForward: Ref.BooleanRef,
    private val previousScrollOffsetPx: Ref.IntRef,
    private val wakeWorker: Channel<Unit>,
    private val estimatedHeightsDp: List<Float>,
) : FlowCollector<Triple<Int, Float, Map<Pair<Int, Any?>, Int>>> {
    override suspend fun emit(value: Triple<Int, Float, Map<Pair<Int, Any?>, Int>>) {
        val rawOffset = value.first
        val rawOrigin = value.second
        // Content top relative to the viewport: an origin of 120 and an offset of 300 give -180,
        // and a NaN origin falls back to -300.
        val contentOriginPx =
            if (rawOrigin.isNaN()) {
                -rawOffset.toFloat()
            } else {
                rawOrigin - rawOffset
            }
        val measuredHeightsPxByKey =
            mutableMapOf<Any?, Int>()
        // Re-keys by the pair's second element only; if two entries share that element, the one
        // iterated later wins.
        value.third.forEach { entry -> measuredHeightsPxByKey[entry.key.second] = entry.value }
        latestHeightsPx.element =
            blocks.indices.map { blockIndex ->
                val blockKey = blocks[blockIndex].metadata.key
                // Blocks with no measured height use their estimate, rounded to pixels; for
                // example, 40 dp at density 2 gives 80 px.
                measuredHeightsPxByKey[blockKey] ?: with(density) { Dp(estimatedHeightsDp[blockIndex]).roundToPx() }
            }
        val heightsDp = latestHeightsPx.element.map { with(density) { it.toDp().value } }
        latestVisibleRange.element =
            deferredMarkdownBlockIndices(
                heightsDp,
                density.density,
                -contentOriginPx,
                viewportHeightPx - contentOriginPx,
                viewportHeightPx,
            )
        // An unchanged offset counts as forward.
        latestForward.element = rawOffset >= previousScrollOffsetPx.element
        previousScrollOffsetPx.element = rawOffset
        // trySend never suspends; if the channel cannot take the signal, this wake is dropped.
        wakeWorker.trySend(Unit)
    }
}
