package org.lorrevex.markdown.compose

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.DragScope
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.pager.PagerState
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.lorrevex.markdown.MarkdownNodeKey

/** The page a drag started on and how far it has dragged since, in px (positive to the right). */
internal class MarkdownImagePagerGesture(var anchorPage: Int) {
    var dragDistancePx: Float = 0f
}

/**
 * Drags the pager by hand, its own scrolling being off: each delta is reported to [onDragDelta]
 * and scrolls the pager the other way, so the page follows the pointer.
 */
internal class MarkdownImagePagerDragState(
    private val pagerState: PagerState,
    private val onDragDelta: (Float) -> Unit,
) : DraggableState {
    override fun dispatchRawDelta(delta: Float) {
        onDragDelta(delta)
        pagerState.dispatchRawDelta(-delta)
    }

    override suspend fun drag(dragPriority: MutatePriority, block: suspend DragScope.() -> Unit) {
        pagerState.scroll(dragPriority) {
            val scrollScope = this
            block(
                object : DragScope {
                    override fun dragBy(pixels: Float) {
                        onDragDelta(pixels)
                        scrollScope.scrollBy(-pixels)
                    }
                },
            )
        }
    }
}

/**
 * The page a drag ends on: a fling at or above [minimumFlingVelocity] moves one page its way, a
 * slower drag past half a page moves one page the way it went, anything else stays. A drag to the
 * right goes back. The result stays within the gallery.
 */
internal fun resolveMarkdownImagePagerTarget(
    anchorPage: Int,
    dragDistancePx: Float,
    velocityPxPerSecond: Float,
    minimumFlingVelocity: Float,
    pageSizePx: Int,
    pageCount: Int,
): Int {
    val step = when {
        abs(velocityPxPerSecond) >= minimumFlingVelocity -> if (velocityPxPerSecond > 0f) -1 else 1
        abs(dragDistancePx) > pageSizePx / 2f -> if (dragDistancePx > 0f) -1 else 1
        else -> 0
    }
    return (anchorPage + step).coerceIn(0, max(0, pageCount - 1))
}

/**
 * Springs to [page] from where the pager is, starting at the pointer's velocity, and never past
 * the page: positions beyond it, or behind the start, are held at the ends.
 */
internal suspend fun PagerState.settleToPageWithoutOvershoot(page: Int, pointerVelocityPxPerSecond: Float) {
    val pageSpan = layoutInfo.pageSize + layoutInfo.pageSpacing
    val distance = (page - currentPage - currentPageOffsetFraction) * pageSpan
    scroll {
        var travelled = 0f
        animate(
            initialValue = 0f,
            targetValue = distance,
            initialVelocity = pointerVelocityPxPerSecond,
            animationSpec = spring(Spring.DampingRatioNoBouncy, Spring.StiffnessMediumLow),
        ) { value, _ ->
            val held = value.coerceIn(min(0f, distance), max(0f, distance))
            travelled += scrollBy(held - travelled)
        }
    }
}

/** The pager's page key: a plain string, so the page's saved state survives. */
internal fun imageViewerSaveableKey(key: MarkdownNodeKey): Any = key.value
