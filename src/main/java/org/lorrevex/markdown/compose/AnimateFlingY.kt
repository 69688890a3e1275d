/*
 * Animates a vertical fling by decay and writes each clamped Y frame, paired with the current X,
 * into the shared translation state.
 */
package org.lorrevex.markdown.compose

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

/** 启动 Y 轴惯性动画。 */
internal suspend fun animateFlingY(
    currentY: Ref.FloatRef,
    velocityY: Float,
    decay: DecayAnimationSpec<Float>,
    bounds: MarkdownImageViewerTranslationBounds,
    currentX: Ref.FloatRef,
    translation: MutableState<Offset>,
) {
    // Suspends until the decay settles or the frame block cancels it.
    AnimationState(currentY.element, velocityY).animateDecay(decay) {
        // For example, a value of -40 with minY 0 stores 0, so the check below stops the fling at
        // the edge.
        currentY.element = value.coerceIn(bounds.minY, bounds.maxY)
        translation.value = Offset(currentX.element, currentY.element)
        // 超出边界被截断时停止动画
        if (value != currentY.element) cancelAnimation()
    }
}
