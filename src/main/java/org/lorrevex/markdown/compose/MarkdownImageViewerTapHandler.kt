/*
 * Turns taps on the image viewer into zoom and control actions. A double tap either animates back
 * to the reset scale or zooms in around the tap point. It works from the displayed scale and
 * translation, cancels any running animation and writes those values into the shared states before
 * starting a quick animation. A single tap builds the image's on-screen bounds. On desktop it
 * dismisses the viewer when the tap is outside those bounds, and otherwise it toggles the
 * controls.
 */
package org.lorrevex.markdown.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MarkdownImageViewerTapHandler(
    private val active: Boolean,
    private val imageLayout: MarkdownImageViewerLayout?,
    private val hasUserInteractedState: MutableState<Boolean>,
    private val animationJobState: MutableState<Job?>,
    private val scaleState: MutableFloatState,
    private val translationState: MutableState<Offset>,
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val onToggleControls: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!active) return
        val currentLayout = imageLayout ?: return
        // Because onDoubleTap is supplied, detectTapGestures waits to see whether a second tap
        // follows before it calls onTap, so single taps are reported late.
        detectTapGestures(
            onDoubleTap = { tap ->
                handleDoubleTap(
                    currentLayout = currentLayout,
                    hasUserInteractedState = hasUserInteractedState,
                    animationJobState = animationJobState,
                    scaleState = scaleState,
                    translationState = translationState,
                    scope = scope,
                    tap = tap
                )
            },
            onTap = { tap ->
                handleTap(
                    currentLayout = currentLayout,
                    onDismiss = onDismiss,
                    onToggleControls = onToggleControls,
                    hasUserInteractedState = hasUserInteractedState,
                    animationJobState = animationJobState,
                    scaleState = scaleState,
                    translationState = translationState,
                    tap = tap
                )
            }
        )
    }

    private fun handleDoubleTap(
        currentLayout: MarkdownImageViewerLayout,
        hasUserInteractedState: MutableState<Boolean>,
        animationJobState: MutableState<Job?>,
        scaleState: MutableFloatState,
        translationState: MutableState<Offset>,
        scope: CoroutineScope,
        tap: Offset
    ) {
        // The on-screen values are read through helpers that also take the interaction flag and
        // the animation job, and they are read before that job is cancelled below.
        val oldScale = markdownImageViewerDisplayedScale(
            hasUserInteractedState = hasUserInteractedState,
            animationJobState = animationJobState,
            scaleState = scaleState,
            imageLayout = currentLayout
        )
        val oldTranslation = markdownImageViewerDisplayedTranslation(
            hasUserInteractedState = hasUserInteractedState,
            animationJobState = animationJobState,
            translationState = translationState,
            imageLayout = currentLayout
        )
        // Cancelling the job and storing the displayed scale and translation lets the next
        // animation start from where the image visibly is, not from stale state.
        animationJobState.value?.cancel()
        animationJobState.value = null
        scaleState.floatValue = oldScale
        translationState.value = oldTranslation
        hasUserInteractedState.value = true

        // Zoomed away from the reset scale: animate back; otherwise zoom in around the tap.
        if (abs(oldScale - currentLayout.resetScale) > 0.05f) {
            val resetScale = currentLayout.resetScale
            // For long images, the tapped point keeps its x and moves to the middle of the
            // viewport height, and the result is clamped at the reset scale. Other images return
            // to the base origin.
            val resetTranslation = if (currentLayout.isLongImage) {
                clampMarkdownImageViewerTranslation(
                    offset = calculateMarkdownImageViewerScaledTranslation(
                        oldTranslation = oldTranslation,
                        oldScale = oldScale,
                        newScale = resetScale,
                        oldCentroid = tap,
                        newCentroid = Offset(tap.x, currentLayout.viewportSize.height / 2f)
                    ),
                    layout = currentLayout,
                    scale = currentLayout.resetScale
                )
            } else {
                currentLayout.baseOrigin
            }
            markdownImageViewerAnimateTransform(
                scope = scope,
                scaleState = scaleState,
                translationState = translationState,
                animationJobState = animationJobState,
                targetScale = currentLayout.resetScale,
                targetTranslation = resetTranslation,
                useQuickAnimation = true,
                startScale = oldScale,
                startTranslation = oldTranslation
            )
        } else {
            // The target is twice the reset scale, capped at max(5, reset). A reset scale of 1
            // gives 2, a reset scale of 3 gives 5 (6 capped), and a reset scale of 6 gives 6.
            val targetScale = (currentLayout.resetScale * 2f)
                .coerceAtMost(max(5f, currentLayout.resetScale))
            // Passing the tap as both the old and new centroid keeps the tapped point under the
            // finger, and the offset is then clamped for the target scale.
            val targetTranslation = clampMarkdownImageViewerTranslation(
                offset = calculateMarkdownImageViewerScaledTranslation(
                    oldTranslation = oldTranslation,
                    oldScale = oldScale,
                    newScale = targetScale,
                    oldCentroid = tap,
                    newCentroid = tap
                ),
                layout = currentLayout,
                scale = targetScale
            )
            // The start values are passed explicitly, so the animation begins from the snapshot
            // taken above.
            markdownImageViewerAnimateTransform(
                scope = scope,
                scaleState = scaleState,
                translationState = translationState,
                animationJobState = animationJobState,
                targetScale = targetScale,
                targetTranslation = targetTranslation,
                useQuickAnimation = true,
                startScale = oldScale,
                startTranslation = oldTranslation
            )
        }
    }

    private fun handleTap(
        currentLayout: MarkdownImageViewerLayout,
        onDismiss: () -> Unit,
        onToggleControls: () -> Unit,
        hasUserInteractedState: MutableState<Boolean>,
        animationJobState: MutableState<Job?>,
        scaleState: MutableFloatState,
        translationState: MutableState<Offset>,
        tap: Offset
    ) {
        val currentScale = markdownImageViewerDisplayedScale(
            hasUserInteractedState = hasUserInteractedState,
            animationJobState = animationJobState,
            scaleState = scaleState,
            imageLayout = currentLayout
        )
        val currentTranslation = markdownImageViewerDisplayedTranslation(
            hasUserInteractedState = hasUserInteractedState,
            animationJobState = animationJobState,
            translationState = translationState,
            imageLayout = currentLayout
        )
        // The displayed translation is the top-left corner, and the base size is multiplied by the
        // scale. For example, translation (10, 20), base 100×50 and scale 2 give the rect 10..210
        // by 20..120.
        val imageBounds = Rect(
            left = currentTranslation.x,
            top = currentTranslation.y,
            right = currentTranslation.x + currentLayout.baseSize.width * currentScale,
            bottom = currentTranslation.y + currentLayout.baseSize.height * currentScale
        )
        // On desktop, a tap outside the image dismisses the viewer.
        if (markdownImageViewerHasDesktopNavigation && !imageBounds.contains(tap)) {
            onDismiss()
        } else {
            // This runs whenever desktop navigation is off, whatever the tap position, and also
            // for taps inside the image.
            onToggleControls()
        }
    }
}
