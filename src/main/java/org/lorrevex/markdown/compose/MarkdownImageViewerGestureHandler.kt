/*
 * Connects the image viewer's drag and zoom gestures to pointer input. While the handler is active
 * and a layout exists, every gesture runs through markdownImageViewerGestureBlock. That block
 * receives the scale, translation, animation-job, interaction and anchor states, so gestures and
 * animations read and write the same state.
 */
package org.lorrevex.markdown.compose

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MarkdownImageViewerGestureHandler(
    private val active: Boolean,
    private val imageLayout: MarkdownImageViewerLayout?,
    private val allowHorizontalPageSwipe: Boolean,
    private val minimumScale: Float,
    private val scaleState: MutableFloatState,
    private val hasUserInteractedState: MutableState<Boolean>,
    private val animationJobState: MutableState<Job?>,
    private val translationState: MutableState<Offset>,
    private val lastGestureAnchorState: MutableState<Offset?>,
    private val density: Density,
    private val scope: CoroutineScope,
    private val decay: DecayAnimationSpec<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Returning here starts no gesture loop, so this handler ignores pointer events while
        // inactive or while no layout exists.
        if (!active) return
        val currentLayout = imageLayout ?: return
        // awaitEachGesture reruns the block for each new gesture, and every run uses the layout
        // captured at this invocation. A different layout takes effect only when the handler is
        // invoked again.
        awaitEachGesture(
            markdownImageViewerGestureBlock(
                currentLayout = currentLayout,
                allowHorizontalPageSwipe = allowHorizontalPageSwipe,
                minimumScale = minimumScale,
                scaleState = scaleState,
                hasUserInteractedState = hasUserInteractedState,
                animationJobState = animationJobState,
                translationState = translationState,
                lastGestureAnchorState = lastGestureAnchorState,
                density = density,
                scope = scope,
                decay = decay
            )
        )
    }
}
