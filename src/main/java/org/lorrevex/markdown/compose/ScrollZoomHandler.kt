/*
 * Zooms the viewer with the mouse wheel: the vertical delta of each scroll event becomes a zoom
 * factor that zoomAround applies at the pointer position, without animation. The handler listens
 * forever inside one awaitPointerEventScope and ignores other event types without consuming them.
 */
package org.lorrevex.markdown.compose

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.pow

internal class ScrollZoomHandler(
    private val active: Boolean,
    private val layout: MarkdownImageViewerLayout?,
    private val minimumScale: Float,
    private val hasUserInteracted: MutableState<Boolean>,
    private val animationJob: MutableState<Job?>,
    private val scale: MutableFloatState,
    private val translation: MutableState<Offset>,
    private val scope: CoroutineScope
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // An inactive handler returns before awaiting any event, so scrolling reaches other
        // handlers untouched.
        if (!active) return
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type != PointerEventType.Scroll) continue
                // Only the first change of the event is read.
                val change = event.changes.firstOrNull() ?: continue
                val scrollY = change.scrollDelta.y
                // Purely horizontal scrolling is skipped and left unconsumed.
                if (scrollY == 0f) continue
                // Each wheel step zooms by 12 %, at most four steps per event
                val factor = DESKTOP_WHEEL_ZOOM_BASE.pow((-scrollY).coerceIn(-4f, 4f))
                zoomAround(
                    layout = layout,
                    minimumScale = minimumScale,
                    hasUserInteracted = hasUserInteracted,
                    animationJob = animationJob,
                    scale = scale,
                    translation = translation,
                    scope = scope,
                    focal = change.position,
                    factor = factor,
                    animate = false
                )
                change.consume()
            }
        }
    }
}
