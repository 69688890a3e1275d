/*
 * Turns one pointer gesture into pan and pinch-zoom updates on shared scale and translation state,
 * or leaves it to a horizontal pager. GestureAwaiter.invoke reads pointer events until every
 * pointer lifts or a multi-touch gesture drops below two pointers, and feeds single-pointer
 * positions to a velocity tracker. The first frame that moves or zooms cancels any running
 * animation and seeds state from displayedScale and displayedTranslation; later frames build on
 * the state itself. At the end a single-touch transform tries startFling, and otherwise falls back
 * to settleTransform.
 */
package org.lorrevex.markdown.compose

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.abs

/**
 * Holds only references to caller-owned state and settings; all per-gesture flags are locals in
 * invoke, so one instance can serve every gesture.
 */
internal class GestureAwaiter(
    private val layout: MarkdownImageViewerLayout,
    private val allowHorizontalPageSwipe: Boolean,
    private val minimumScale: Float,
    private val scale: MutableFloatState,
    private val hasUserInteracted: MutableState<Boolean>,
    private val animationJob: MutableState<Job?>,
    private val translation: MutableState<Offset>,
    private val lastGestureAnchor: MutableState<Offset?>,
    private val density: Density,
    private val scope: CoroutineScope,
    private val decay: DecayAnimationSpec<Float>,
) {
    suspend fun AwaitPointerEventScope.invoke() {
        val velocityTracker = VelocityTracker()
        var transformStarted = false
        var multiTouchGesture = false
        var touchEnded = false
        var pagerSwipe = false
        var axisLocked = false
        var totalPan = Offset.Zero
        do {
            val event = awaitPointerEvent()
            val activePointerCount = event.changes.count { it.pressed }
            if (activePointerCount < 2) {
                // Dropping below two pointers ends a multi-touch gesture
                if (multiTouchGesture) {
                    touchEnded = true
                    // In a do-while loop, continue jumps to the loop condition, and because
                    // touchEnded is now true the loop exits at once, so this last frame is never
                    // applied.
                    continue
                }
                // Velocity comes only from the first pressed pointer of single-pointer frames;
                // once a gesture has gone multi-touch, no more samples are added, and the fling is
                // skipped anyway.
                event.changes.firstOrNull { it.pressed }?.let { pressedPointer ->
                    velocityTracker.addPosition(pressedPointer.uptimeMillis, pressedPointer.position)
                }
            } else {
                multiTouchGesture = true
            }
            val oldCentroid = event.calculateCentroid(useCurrent = false)
            val newCentroid = event.calculateCentroid(useCurrent = true)
            val zoomChange = event.calculateZoom()
            // False on the lift frame, where no pointer is pressed and the centroid is
            // Unspecified, and false on frames where nothing moved or zoomed.
            val gestureChanged = oldCentroid != Offset.Unspecified &&
                    newCentroid != Offset.Unspecified &&
                    (zoomChange != 1f || newCentroid != oldCentroid)
            if (gestureChanged) run {
                val oldScale = if (transformStarted) scale.floatValue else displayedScale(
                    hasUserInteracted = hasUserInteracted,
                    animationJob = animationJob,
                    scale = scale,
                    layout = layout
                )
                val centroidDelta = newCentroid - oldCentroid
                if (!pagerSwipe && !axisLocked) {
                    // An unzoomed single-finger drag may belong to the pager; decide once past touch slop
                    val canTreatAsPagerSwipe = allowHorizontalPageSwipe && !multiTouchGesture &&
                            zoomChange == 1f &&
                            abs(oldScale - layout.resetScale) < 0.01f
                    if (canTreatAsPagerSwipe) {
                        totalPan += centroidDelta
                        // Below touch slop nothing is consumed and nothing is decided, so other
                        // handlers still see the raw movement.
                        if (totalPan.getDistance() < viewConfiguration.touchSlop) return@run
                        // The dominant axis of the summed pan decides once: a pan of (12, 4)
                        // becomes a pager swipe, and (3, 11) locks the gesture to this viewer;
                        // either flag skips this block from then on.
                        pagerSwipe = abs(totalPan.x) > abs(totalPan.y)
                        axisLocked = !pagerSwipe
                    } else {
                        axisLocked = true
                    }
                }
                // A pager swipe leaves every later frame unconsumed and never sets
                // transformStarted, so nothing is flung or settled at the end.
                if (pagerSwipe) return@run
                val oldTranslation = if (transformStarted) {
                    translation.value
                } else {
                    displayedTranslation(
                        hasUserInteracted = hasUserInteracted,
                        animationJob = animationJob,
                        translation = translation,
                        layout = layout
                    )
                }
                // On the first transform frame the running animation is cancelled and the
                // displayed values are written into state, so the next frames continue from those
                // values.
                if (!transformStarted) {
                    animationJob.value?.cancel()
                    animationJob.value = null
                    scale.floatValue = oldScale
                    translation.value = oldTranslation
                    hasUserInteracted.value = true
                }
                transformStarted = true
                // Updated every frame; the last centroid is what settleTransform receives as the
                // anchor.
                lastGestureAnchor.value = newCentroid
                val newScale = coerceMarkdownImageViewerGestureScale(oldScale * zoomChange, minimumScale)
                val scaledTranslation = calculateMarkdownImageViewerScaledTranslation(
                    oldTranslation = oldTranslation,
                    oldScale = oldScale,
                    newScale = newScale,
                    oldCentroid = oldCentroid,
                    newCentroid = newCentroid,
                )
                // Multi-touch frames store the scaled translation as is; only single-finger drags
                // pass through clampMarkdownImageViewerTranslation at the new scale.
                translation.value =
                    if (multiTouchGesture) {
                        scaledTranslation
                    } else {
                        clampMarkdownImageViewerTranslation(scaledTranslation, layout, newScale)
                    }
                scale.floatValue = newScale
                // Only changes that moved are consumed, which marks them as handled for other
                // pointer handlers.
                event.changes.filter { it.positionChanged() }.forEach { it.consume() }
            }
        } while (!touchEnded && event.changes.any { it.pressed })
        if (transformStarted) {
            // The short-circuit means multi-touch gestures never call startFling, so they always
            // reach settleTransform.
            val startedFling = !multiTouchGesture && startFling(
                minimumScale = minimumScale,
                density = density,
                scope = scope,
                hasUserInteracted = hasUserInteracted,
                animationJob = animationJob,
                scale = scale,
                translation = translation,
                decay = decay,
                layout = layout,
                velocityTracker = velocityTracker,
            )
            if (!startedFling) {
                settleTransform(
                    minimumScale = minimumScale,
                    hasUserInteracted = hasUserInteracted,
                    animationJob = animationJob,
                    scale = scale,
                    translation = translation,
                    lastGestureAnchor = lastGestureAnchor,
                    scope = scope,
                    layout = layout,
                )
            }
        }
    }
}

/**
 * The per-gesture block that awaitEachGesture runs: one [GestureAwaiter] for the whole handler.
 */
internal fun markdownImageViewerGestureBlock(
    currentLayout: MarkdownImageViewerLayout,
    allowHorizontalPageSwipe: Boolean,
    minimumScale: Float,
    scaleState: MutableFloatState,
    hasUserInteractedState: MutableState<Boolean>,
    animationJobState: MutableState<Job?>,
    translationState: MutableState<Offset>,
    lastGestureAnchorState: MutableState<Offset?>,
    density: Float,
    scope: CoroutineScope,
    decay: DecayAnimationSpec<Float>,
): suspend AwaitPointerEventScope.() -> Unit {
    // Builds a Density from the raw float, keeping the default font scale.
    val awaiter = GestureAwaiter(
        layout = currentLayout,
        allowHorizontalPageSwipe = allowHorizontalPageSwipe,
        minimumScale = minimumScale,
        scale = scaleState,
        hasUserInteracted = hasUserInteractedState,
        animationJob = animationJobState,
        translation = translationState,
        lastGestureAnchor = lastGestureAnchorState,
        density = Density(density),
        scope = scope,
        decay = decay,
    )
    // Each run of the returned block calls invoke afresh, so the flags and the total pan start
    // over for every gesture.
    return { with(awaiter) { invoke() } }
}
