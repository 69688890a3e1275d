/*
 * Drives the zoom and pan of one viewer page through caller-owned states: scale, translation, the
 * user-interaction flag and the running animation job. Until the user interacts or an animation
 * runs, the displayed transform is the layout's reset scale and base origin, so each operation
 * starts from the displayed values and not the raw states. zoomAround steps the scale around a
 * focal point, settleTransform brings a finished gesture back within limits, and startFling glides
 * the translation after a pan. Each cancels the job in the job state before launching its own, and
 * a job that completes clears that state.
 */
package org.lorrevex.markdown.compose

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * While neither flag is set, the scale state is ignored and the layout's resetScale is shown, so a
 * long image opens at its long-image width. A running animation counts as interaction because it
 * writes the scale state directly.
 */
internal fun markdownImageViewerDisplayedScale(
    hasUserInteractedState: MutableState<Boolean>,
    animationJobState: MutableState<Job?>,
    scaleState: MutableFloatState,
    imageLayout: MarkdownImageViewerLayout,
): Float = if (!hasUserInteractedState.value && animationJobState.value == null) {
    imageLayout.resetScale
} else {
    scaleState.floatValue
}

// Mirrors the displayed scale: shows layout.baseOrigin until the user interacts or an animation
// runs, and translationState after that.
internal fun markdownImageViewerDisplayedTranslation(
    hasUserInteractedState: MutableState<Boolean>,
    animationJobState: MutableState<Job?>,
    translationState: MutableState<Offset>,
    imageLayout: MarkdownImageViewerLayout,
): Offset = if (!hasUserInteractedState.value && animationJobState.value == null) {
    imageLayout.baseOrigin
} else {
    translationState.value
}

/**
 * Short names for the two getters above, used by the gesture helpers below.
 */
internal fun displayedScale(
    hasUserInteracted: MutableState<Boolean>,
    animationJob: MutableState<Job?>,
    scale: MutableFloatState,
    layout: MarkdownImageViewerLayout,
): Float = markdownImageViewerDisplayedScale(hasUserInteracted, animationJob, scale, layout)

internal fun displayedTranslation(
    hasUserInteracted: MutableState<Boolean>,
    animationJob: MutableState<Job?>,
    translation: MutableState<Offset>,
    layout: MarkdownImageViewerLayout,
): Offset = markdownImageViewerDisplayedTranslation(hasUserInteracted, animationJob, translation, layout)

/**
 * Moves scale and translation together along one progress value from 0 to 1, interpolating each
 * linearly. The start defaults to the raw states; the callers here pass the displayed values so
 * the motion begins where the image appears.
 */
internal fun markdownImageViewerAnimateTransform(
    scope: CoroutineScope,
    scaleState: MutableFloatState,
    translationState: MutableState<Offset>,
    animationJobState: MutableState<Job?>,
    targetScale: Float,
    targetTranslation: Offset,
    useQuickAnimation: Boolean,
    startScale: Float = scaleState.floatValue,
    startTranslation: Offset = translationState.value,
) {
    // Cancelling first stops two animations from writing the same states at once.
    animationJobState.value?.cancel()
    // While this job is stored, the displayed getters read the states that the animation writes.
    animationJobState.value = scope.launch {
        // Zoom steps use a 220 ms tween; settling after a gesture uses a spring without bounce.
        val spec = if (useQuickAnimation) {
            tween<Float>(
                durationMillis = 220,
                easing = FastOutSlowInEasing,
            )
        } else {
            spring<Float>(
                dampingRatio = Spring.DampingRatioNoBouncy,
                stiffness = Spring.StiffnessMediumLow,
            )
        }
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = spec,
        ) { progress, _ ->
            scaleState.floatValue = startScale + (targetScale - startScale) * progress
            translationState.value = Offset(
                x = startTranslation.x + (targetTranslation.x - startTranslation.x) * progress,
                y = startTranslation.y + (targetTranslation.y - startTranslation.y) * progress,
            )
        }
        // Writing the exact targets after animate returns makes the final state equal the target.
        // A cancelled job throws out of animate and never reaches these lines.
        scaleState.floatValue = targetScale
        translationState.value = targetTranslation
        animationJobState.value = null
    }
}

// Zooms so that the content under the focal point stays under it on screen. With factor 1.25 from
// scale 1 the target is 1.25; the zoom-out factor 1/1.25 gives 0.8.
internal fun zoomAround(
    layout: MarkdownImageViewerLayout?,
    minimumScale: Float,
    hasUserInteracted: MutableState<Boolean>,
    animationJob: MutableState<Job?>,
    scale: MutableFloatState,
    translation: MutableState<Offset>,
    scope: CoroutineScope,
    focal: Offset,
    factor: Float,
    animate: Boolean,
) {
    // Until both sizes are known there is no layout, and zooming does nothing.
    layout ?: return
    val oldScale = displayedScale(hasUserInteracted, animationJob, scale, layout)
    val oldTranslation = displayedTranslation(hasUserInteracted, animationJob, translation, layout)
    val newScale = coerceMarkdownImageViewerSettledScale(
        scale = oldScale * factor,
        minimumScale = minimumScale,
    )
    // A step removed entirely by the clamp changes nothing and leaves the interaction flag alone,
    // for example zooming in at the maximum scale of 5.
    if (abs(newScale - oldScale) < 0.0001f) {
        return
    }
    // The focal point stays fixed on screen. From translation 0 at scale 1, zooming to 2 around
    // focal x 100 gives 100 - (100 - 0) * 2 = -100, which is then clamped into the bounds for the
    // new scale.
    val newTranslation = clampMarkdownImageViewerTranslation(
        offset = calculateMarkdownImageViewerScaledTranslation(
            oldTranslation = oldTranslation,
            oldScale = oldScale,
            newScale = newScale,
            oldCentroid = focal,
            newCentroid = focal,
        ),
        layout = layout,
        scale = newScale,
    )
    animationJob.value?.cancel()
    animationJob.value = null
    // From here on, the displayed getters read the states, so the new scale and translation are
    // what gets shown.
    hasUserInteracted.value = true
    if (animate) {
        markdownImageViewerAnimateTransform(
            scope = scope,
            scaleState = scale,
            translationState = translation,
            animationJobState = animationJob,
            targetScale = newScale,
            targetTranslation = newTranslation,
            useQuickAnimation = true,
            startScale = oldScale,
            startTranslation = oldTranslation,
        )
    } else {
        scale.floatValue = newScale
        translation.value = newTranslation
    }
}

/**
 * After a gesture, whose scale may overshoot the limits by up to half, this springs scale and
 * translation back to the nearest settled values.
 */
internal fun settleTransform(
    minimumScale: Float,
    hasUserInteracted: MutableState<Boolean>,
    animationJob: MutableState<Job?>,
    scale: MutableFloatState,
    translation: MutableState<Offset>,
    lastGestureAnchor: MutableState<Offset?>,
    scope: CoroutineScope,
    layout: MarkdownImageViewerLayout,
) {
    val startScale = displayedScale(hasUserInteracted, animationJob, scale, layout)
    val startTranslation = displayedTranslation(hasUserInteracted, animationJob, translation, layout)
    val settledScale = coerceMarkdownImageViewerSettledScale(
        scale = startScale,
        minimumScale = minimumScale,
    )
    // With no last gesture anchor, the viewport centre is the focal point.
    val focalPoint = lastGestureAnchor.value ?: Offset(
        x = layout.viewportSize.width / 2f,
        y = layout.viewportSize.height / 2f,
    )
    // The translation is rescaled only when the scale actually changes; otherwise it is only
    // clamped below.
    val settledTranslation = if (abs(settledScale - startScale) > 0.001f) {
        calculateMarkdownImageViewerScaledTranslation(
            oldTranslation = startTranslation,
            oldScale = startScale,
            newScale = settledScale,
            oldCentroid = focalPoint,
            newCentroid = focalPoint,
        )
    } else {
        startTranslation
    }
    markdownImageViewerAnimateTransform(
        scope = scope,
        scaleState = scale,
        translationState = translation,
        animationJobState = animationJob,
        targetScale = settledScale,
        targetTranslation = clampMarkdownImageViewerTranslation(
            offset = settledTranslation,
            layout = layout,
            scale = settledScale,
        ),
        useQuickAnimation = false,
        startScale = startScale,
        startTranslation = startTranslation,
    )
}

/**
 * Returns whether a fling started. It returns false when the scale still needs settling or no axis
 * is both fast enough and has room to move, leaving the caller to settle instead.
 */
internal fun startFling(
    minimumScale: Float,
    density: Float,
    scope: CoroutineScope,
    hasUserInteracted: MutableState<Boolean>,
    animationJob: MutableState<Job?>,
    scale: MutableFloatState,
    translation: MutableState<Offset>,
    decay: DecayAnimationSpec<Float>,
    layout: MarkdownImageViewerLayout,
    velocityTracker: VelocityTracker,
): Boolean {
    val currentScale = displayedScale(hasUserInteracted, animationJob, scale, layout)
    val settledScale = coerceMarkdownImageViewerSettledScale(
        scale = currentScale,
        minimumScale = minimumScale,
    )
    // A scale outside the settled limits, such as 6 when the most is 5, must settle first, so no
    // fling starts.
    if (abs(currentScale - settledScale) > 0.001f) {
        return false
    }
    val bounds = calculateMarkdownImageViewerTranslationBounds(
        layout = layout,
        scale = currentScale,
    )
    val velocity = velocityTracker.calculateVelocity()
    // Speed limits in px/s: below 50dp/s an axis does not fling, and faster speeds are capped at
    // 8000dp/s. An axis flings only if its translation bounds leave room.
    val minimumFlingVelocity = 50f * density
    val maximumFlingVelocity = 8000f * density
    val flingVelocityX = if (abs(velocity.x) >= minimumFlingVelocity && bounds.minX < bounds.maxX) {
        velocity.x.coerceIn(-maximumFlingVelocity, maximumFlingVelocity)
    } else {
        0f
    }
    val flingVelocityY = if (abs(velocity.y) >= minimumFlingVelocity && bounds.minY < bounds.maxY) {
        velocity.y.coerceIn(-maximumFlingVelocity, maximumFlingVelocity)
    } else {
        0f
    }
    // Neither axis qualifies, so there is nothing to fling.
    if (flingVelocityX == 0f && flingVelocityY == 0f) {
        return false
    }
    animationJob.value?.cancel()
    // The start position is coerced into bounds first, so a fling that begins from an overscrolled
    // pan starts at the edge. The holders let the animation helper update the position as it runs.
    val currentX = Ref.FloatRef().apply { element = translation.value.x.coerceIn(bounds.minX, bounds.maxX) }
    val currentY = Ref.FloatRef().apply { element = translation.value.y.coerceIn(bounds.minY, bounds.maxY) }
    translation.value = Offset(currentX.element, currentY.element)
    animationJob.value = scope.launch {
        startFlingAnimations(flingVelocityX, flingVelocityY, currentX, decay, bounds, currentY, translation)
        // A final clamp keeps the resting translation inside the bounds for the scale the fling
        // started at.
        translation.value = clampMarkdownImageViewerTranslation(
            offset = translation.value,
            layout = layout,
            scale = currentScale,
        )
        animationJob.value = null
    }
    return true
}
