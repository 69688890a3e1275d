package org.lorrevex.markdown.compose

import org.lorrevex.markdown.MarkdownBlock

/**
 * Blocks that reach into the viewport or into one viewport height above or below it. Heights are
 * in dp and [density] turns them into px; the viewport edges are px from the first block's top.
 */
internal fun deferredMarkdownBlockIndices(
    heightsDp: List<Float>,
    density: Float,
    viewportTopPx: Float,
    viewportBottomPx: Float,
    viewportHeightPx: Int,
): IntRange {
    val reachTop = viewportTopPx - viewportHeightPx
    val reachBottom = viewportBottomPx + viewportHeightPx
    var top = 0f
    var first = -1
    var last = -1
    heightsDp.forEachIndexed { index, heightDp ->
        val bottom = top + heightDp * density
        if (bottom > reachTop && top < reachBottom) {
            if (first < 0) first = index
            last = index
        }
        top = bottom
    }
    return if (first < 0) IntRange.EMPTY else first..last
}

/** Blocks after the range when scrolling forward, else before it, nearest first. */
private fun aheadOf(blocks: List<MarkdownBlock>, visibleRange: IntRange, forwardScroll: Boolean): List<Int> = when {
    visibleRange.isEmpty() -> blocks.indices.toList()
    forwardScroll -> (visibleRange.last + 1 until blocks.size).toList()
    else -> (visibleRange.first - 1 downTo 0).toList()
}

/**
 * While scrolling: the blocks ahead of the visible range in the scroll direction, nearest first,
 * until their heights reach [viewportHeightPx] (the block that crosses it included).
 */
internal fun prelayoutMarkdownBlockIndices(
    blocks: List<MarkdownBlock>,
    visibleRange: IntRange,
    forwardScroll: Boolean,
    prefetchMath: Boolean,
    estimatedHeightsPx: List<Int>,
    viewportHeightPx: Int,
): List<Int> {
    var reached = 0
    return aheadOf(blocks, visibleRange, forwardScroll).takeWhile { index ->
        (reached < viewportHeightPx).also { reached += estimatedHeightsPx[index] }
    }
}

/** At rest: every block outside the visible range, those ahead in the scroll direction first. */
internal fun backgroundPrelayoutPriorityIndices(
    blocks: List<MarkdownBlock>,
    visibleRange: IntRange,
    forwardScroll: Boolean,
    prefetchMath: Boolean,
): List<Int> =
    aheadOf(blocks, visibleRange, forwardScroll) + aheadOf(blocks, visibleRange, !forwardScroll)
