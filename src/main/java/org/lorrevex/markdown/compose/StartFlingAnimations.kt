/*
 * Flings both axes in parallel child coroutines and returns once both finish; each one writes the
 * shared translation using the other axis's latest value from the refs.
 */
package org.lorrevex.markdown.compose

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** 启动双轴惯性动画。 */
internal suspend fun startFlingAnimations(
    velocityX: Float,
    velocityY: Float,
    currentX: Ref.FloatRef,
    decay: DecayAnimationSpec<Float>,
    bounds: MarkdownImageViewerTranslationBounds,
    currentY: Ref.FloatRef,
    translation: MutableState<Offset>,
): Unit = coroutineScope {
    // A zero velocity skips that axis entirely, and if both are zero this returns at once.
    if (velocityX != 0f) launch {
        animateFlingX(currentX, velocityX, decay, bounds, currentY, translation)
    }
    if (velocityY != 0f) launch {
        animateFlingY(currentY, velocityY, decay, bounds, currentX, translation)
    }
}
