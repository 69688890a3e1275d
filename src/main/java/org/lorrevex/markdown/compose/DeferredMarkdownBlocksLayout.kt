/*
 * Precomputes markdown block layouts ahead of display and publishes them into snapshot maps that
 * rendering can read. The two coroutines share the visible range, scroll direction and pixel
 * height estimates through Ref holders, and they signal each other over a conflated channel. The
 * worker picks the first block in priority order whose owner key is not yet recorded and measures
 * it on the default dispatcher. It then stores the resulting layouts and table widths under their
 * cache keys. It waits for a frame after each block and then wakes itself, so the work keeps going
 * until no block is left as a candidate.
 */
package org.lorrevex.markdown.compose

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorrevex.compose.ParagraphMeasurementSession
import org.lorrevex.compose.createPlatformParagraphMeasurer
import org.lorrevex.markdown.MarkdownBlock

/**
 * Starts two workers: one tracks the visible range, scroll direction and block heights,
 * the other pre-lays out blocks in priority order, one block per frame.
 */
internal fun CoroutineScope.deferredMarkdownBlocksLayout(
    blocks: List<MarkdownBlock>,
    density: Density,
    estimatedHeightsDp: List<Float>,
    deferredLayout: MarkdownDeferredLayout,
    measuredHeightsPx: SnapshotStateMap<Pair<Int, Any?>, Int>,
    contentOriginInScrollPx: MutableFloatState,
    viewportHeightPx: Int,
    measurementSession: ParagraphMeasurementSession,
    scrolling: Boolean,
    defaultMath: Boolean,
    prelaidOwnerKeys: MutableSet<Any>,
    style: MarkdownStyle,
    inlineSlots: MarkdownInlineSlots,
    mathRuntime: MarkdownMathRuntime,
    widthPx: Float,
    fullWidthPx: Float,
    precomputedLayouts: SnapshotStateMap<Any, MarkdownPrecomputedLayout>,
    precomputedTableWidths: SnapshotStateMap<Any, MarkdownPrecomputedTableWidths>,
) {
    // Conflated, so any number of wake-ups sent while the worker is busy merge into one pending
    // receive, and the worker reruns at most once per burst of scroll updates.
    val wake = Channel<Unit>(Channel.CONFLATED)
    val visibleRange = Ref.ObjectRef<IntRange>().apply { element = IntRange.EMPTY }
    val forwardScroll = Ref.BooleanRef().apply { element = true }
    // Starts from the dp estimates converted at the current density, so 10dp at density 2 gives
    // 20px. The collector may replace this list later.
    val estimatedHeightsPx = Ref.ObjectRef<List<Int>>().apply {
        element = blocks.indices.map { with(density) { estimatedHeightsDp[it].dp.roundToPx() } }
    }

    launch {
        // The collector writes the visible range, direction and heights before it wakes the loop.
        collectScrollSnapshots(
            deferredLayout = deferredLayout,
            measuredHeightsPx = measuredHeightsPx,
            contentOriginInScrollPx = contentOriginInScrollPx,
            latestHeightsPx = estimatedHeightsPx,
            blocks = blocks,
            latestVisibleRange = visibleRange,
            density = density,
            viewportHeightPx = viewportHeightPx,
            latestForward = forwardScroll,
            wakeWorker = wake,
            estimatedHeightsDp = estimatedHeightsDp,
        )
    }
    launch {
        val backgroundMeasurer = createPlatformParagraphMeasurer(
            measurementSession = measurementSession,
        )
        while (isActive) {
            // Suspends until a wake-up arrives. The worker does no layout work until the first
            // signal comes in.
            wake.receive()
            val priority = if (scrolling) {
                prelayoutMarkdownBlockIndices(
                    blocks = blocks,
                    visibleRange = visibleRange.element,
                    forwardScroll = forwardScroll.element,
                    prefetchMath = defaultMath,
                    estimatedHeightsPx = estimatedHeightsPx.element,
                    viewportHeightPx = viewportHeightPx.coerceAtLeast(1) * 2,
                )
            } else {
                backgroundPrelayoutPriorityIndices(
                    blocks = blocks,
                    visibleRange = visibleRange.element,
                    forwardScroll = forwardScroll.element,
                    prefetchMath = defaultMath,
                )
            }
            // First block in priority order that has not been pre-laid out yet.
            val index = priority.firstOrNull { candidate ->
                markdownSelectionKey(blocks[candidate].metadata.key) !in prelaidOwnerKeys
            } ?: continue
            val block = blocks[index]
            val ownerKey = markdownSelectionKey(block.metadata.key)
            // The layout work runs off the caller's dispatcher. The map writes below run back in
            // the launching scope's context, after this call returns.
            val precomputed = withContext(Dispatchers.Default) {
                precomputeMarkdownBlockEntries(
                    block = block,
                    style = style,
                    inlineSlots = inlineSlots,
                    mathRuntime = mathRuntime,
                    density = density,
                    contentWidthPx = widthPx,
                    viewportWidthPx = fullWidthPx,
                    measurer = backgroundMeasurer,
                )
            }
            // The owner key is recorded even when the block yields no layouts or table widths, so
            // the same block is never chosen again.
            prelaidOwnerKeys.add(ownerKey)
            precomputed.layouts.forEach { (cacheKey, precomputedLayout) ->
                precomputedLayouts[cacheKey] = precomputedLayout
            }
            precomputed.tableWidths.forEach { (cacheKey, precomputedWidths) ->
                precomputedTableWidths[cacheKey] = precomputedWidths
            }
            // Wait for the next frame before waking up for the next block.
            withFrameNanos {}
            // Re-arms the loop so it takes the next block. It fits in the conflated slot even if a
            // scroll signal already filled it.
            wake.trySend(Unit)
        }
    }
}
