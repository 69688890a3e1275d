/*
 * Animates a horizontal fling by decay and writes each clamped X frame, paired with the current Y,
 * into the shared translation state.
 */
package org.lorrevex.markdown.compose

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

/** 启动 X 轴惯性动画。 */
internal suspend fun animateFlingX(
    currentX: Ref.FloatRef,
    velocityX: Float,
    decay: DecayAnimationSpec<Float>,
    bounds: MarkdownImageViewerTranslationBounds,
    currentY: Ref.FloatRef,
    translation: MutableState<Offset>,
) {
    // Suspends until the decay settles or the frame block cancels it.
    AnimationState(currentX.element, velocityX).animateDecay(decay) {
        // For example, a value of 130 with maxX 100 stores 100, so the check below stops the fling
        // at the edge.
        currentX.element = value.coerceIn(bounds.minX, bounds.maxX)
        translation.value = Offset(currentX.element, currentY.element)
        // 超出边界被截断时停止动画
        if (value != currentX.element) cancelAnimation()
    }
}
