package org.lorrevex.markdown.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.lorrevex.markdown.MarkdownImageBlock

@Composable
internal fun MarkdownImageViewerPage(
    image: MarkdownImageBlock,
    imageProvider: @Composable (MarkdownImageBlock) -> MarkdownImageContent,
    onDismiss: () -> Unit,
    active: Boolean,
    allowHorizontalPageSwipe: Boolean,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onToggleControls: () -> Unit,
    onDefaultWidthChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val keyboardPanDistancePx = with(density) { DESKTOP_KEYBOARD_PAN_DISTANCE.toPx() }
    val content = imageProvider(image)
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val flingDecay = rememberSplineBasedDecay<Float>()

    // Viewing state
    val viewportSize = remember(image) { mutableStateOf(IntSize.Zero) }
    val scaleState = remember(image) { mutableFloatStateOf(1f) }
    val translationState = remember(image) { mutableStateOf(Offset.Zero) }
    val hasUserInteractedState = remember(image) { mutableStateOf(false) }
    val animationJobState = remember(image) { mutableStateOf<Job?>(null) }

    // Gesture tracking
    val lastGestureFocalPointState = remember(image) { mutableStateOf<Offset?>(null) }

    // Derived layout data
    val maxLongImageWidthPx = with(density) { 600.dp.toPx() }
    val imageViewerLayout = remember(
        viewportSize.value,
        content.intrinsicSize,
        maxLongImageWidthPx,
    ) {
        calculateMarkdownImageViewerLayout(
            viewportSize = viewportSize.value,
            intrinsicSize = content.intrinsicSize,
            maxLongImageWidth = maxLongImageWidthPx,
        )
    }
    // Falls back to 1 while there is no layout.
    val minimumScale = remember(imageViewerLayout) {
        imageViewerLayout?.let(::calculateMarkdownImageViewerMinimumScale) ?: 1f
    }

    // Until the user interacts, and while no animation runs, the layout's reset scale is shown
    // instead of scaleState. A resize then recentres the untouched image without writing state.
    fun displayedScale(layout: MarkdownImageViewerLayout): Float {
        return if (!hasUserInteractedState.value && animationJobState.value == null) {
            layout.resetScale
        } else {
            scaleState.floatValue
        }
    }

    // Mirrors displayedScale: shows layout.baseOrigin until the user interacts or an animation
    // runs, and translationState after that.
    fun displayedTranslation(layout: MarkdownImageViewerLayout): Offset {
        return if (!hasUserInteractedState.value && animationJobState.value == null) {
            layout.baseOrigin
        } else {
            translationState.value
        }
    }

    fun animateTransform(
        targetScale: Float,
        targetTranslation: Offset,
        useQuickAnimation: Boolean,
        startScale: Float = scaleState.floatValue,
        startTranslation: Offset = translationState.value,
    ) {
        // Any running job is cancelled first, so only one coroutine writes the transform state at
        // a time.
        animationJobState.value?.cancel()
        animationJobState.value = scope.launch {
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
            // Runs a single 0 to 1 progress and interpolates scale and translation linearly from
            // it, so both axes and the zoom finish together.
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
            // The exact targets are written after the animation, so rounding in the last frame
            // leaves no drift. On cancellation these lines never run, so the job handle is cleared
            // by whoever cancelled it.
            scaleState.floatValue = targetScale
            translationState.value = targetTranslation
            animationJobState.value = null
        }
    }

    // Snaps the scale back into the allowed range and clamps the translation. The scale change is
    // anchored on the last gesture focal point, or on the viewport centre if none is recorded.
    fun settleTransform(layout: MarkdownImageViewerLayout) {
        val startScale = displayedScale(layout)
        val startTranslation = displayedTranslation(layout)
        val settledScale = coerceMarkdownImageViewerSettledScale(
            scale = startScale,
            minimumScale = minimumScale,
        )
        val focalPoint = lastGestureFocalPointState.value ?: run {
            Offset(
                x = layout.viewportSize.width / 2f,
                y = layout.viewportSize.height / 2f,
            )
        }
        // The translation is recomputed only when the scale really changes. Below 0.001 it is kept
        // as is, to avoid tiny shifts.
        val settledTranslation = if (abs(settledScale - startScale) > 0.001f) {
            calculateMarkdownImageViewerScaledTranslation(
                startOffset = startTranslation,
                oldScale = startScale,
                newScale = settledScale,
                oldFocalPoint = focalPoint,
                newFocalPoint = focalPoint,
            )
        } else {
            startTranslation
        }
        animateTransform(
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

    // Reruns when the layout or minimum scale changes, such as a resize or a newly known intrinsic
    // size. It stops any animation, then resets an untouched image or re-coerces and re-clamps a
    // touched one.
    LaunchedEffect(
        imageViewerLayout,
        minimumScale,
    ) {
        // Without a layout the state is left untouched.
        val layout = imageViewerLayout ?: return@LaunchedEffect
        animationJobState.value?.cancel()
        animationJobState.value = null
        if (!hasUserInteractedState.value) {
            scaleState.floatValue = layout.resetScale
            translationState.value = layout.baseOrigin
        } else {
            scaleState.floatValue = coerceMarkdownImageViewerSettledScale(
                scale = scaleState.floatValue,
                minimumScale = minimumScale,
            )
            translationState.value = clampMarkdownImageViewerTranslation(
                offset = translationState.value,
                layout = layout,
                scale = scaleState.floatValue,
            )
        }
    }

    // Within 0.01 of the reset scale counts as default width. With no layout it is true, so the
    // arrow keys page instead of panning.
    val isAtDefaultWidth = imageViewerLayout?.let { currentLayout ->
        abs(displayedScale(currentLayout) - currentLayout.resetScale) < 0.01f
    } ?: true

    // Reports the default-width flag only when it changes.
    LaunchedEffect(isAtDefaultWidth) {
        onDefaultWidthChanged(isAtDefaultWidth)
    }

    // Focus is requested whenever this page becomes active or shows another image, so key events
    // reach handleKeyEvent.
    LaunchedEffect(active, image) {
        if (active) {
            focusRequester.requestFocus()
        }
    }

    // Zooms so that the content under the anchor stays under it on screen. With factor 1.25 from
    // scale 1 the target is 1.25; the zoom-out factor 1/1.25 gives 0.8.
    fun zoomAround(
        anchor: Offset,
        factor: Float,
        animated: Boolean,
    ) {
        val layout = imageViewerLayout ?: return
        val oldScale = displayedScale(layout)
        val oldTranslation = displayedTranslation(layout)
        val newScale = coerceMarkdownImageViewerSettledScale(
            scale = oldScale * factor,
            minimumScale = minimumScale,
        )
        // If the coerced scale equals the current one, for example at a limit, nothing happens.
        // The image is not marked as touched and no animation starts.
        if (abs(newScale - oldScale) < 0.0001f) {
            return
        }
        val newTranslation = clampMarkdownImageViewerTranslation(
            offset = calculateMarkdownImageViewerScaledTranslation(
                startOffset = oldTranslation,
                oldScale = oldScale,
                newScale = newScale,
                oldFocalPoint = anchor,
                newFocalPoint = anchor,
            ),
            layout = layout,
            scale = newScale,
        )
        animationJobState.value?.cancel()
        animationJobState.value = null
        hasUserInteractedState.value = true
        if (animated) {
            animateTransform(
                targetScale = newScale,
                targetTranslation = newTranslation,
                useQuickAnimation = true,
                startScale = oldScale,
                startTranslation = oldTranslation,
            )
        } else {
            scaleState.floatValue = newScale
            translationState.value = newTranslation
        }
    }

    // Marking the image as touched makes the displayed values follow the animation. After it ends,
    // layout changes clamp the reset transform instead of recentring it.
    fun resetTransform(animated: Boolean) {
        val layout = imageViewerLayout ?: return
        val startScale = displayedScale(layout)
        val startTranslation = displayedTranslation(layout)
        hasUserInteractedState.value = true
        animateTransform(
            targetScale = layout.resetScale,
            targetTranslation = layout.baseOrigin,
            useQuickAnimation = animated,
            startScale = startScale,
            startTranslation = startTranslation,
        )
    }

    // The displayed scale is written back into scaleState before hasUserInteracted flips.
    // Otherwise the image would jump from the layout's reset scale to a stale state value.
    fun panBy(delta: Offset) {
        val layout = imageViewerLayout ?: return
        val startScale = displayedScale(layout)
        val startTranslation = displayedTranslation(layout)
        animationJobState.value?.cancel()
        animationJobState.value = null
        hasUserInteractedState.value = true
        scaleState.floatValue = startScale
        translationState.value = clampMarkdownImageViewerTranslation(
            offset = startTranslation + delta,
            layout = layout,
            scale = startScale,
        )
    }

    // Returns false when the scale is outside the settled range or no axis has enough speed and
    // room to move. It returns true once a decay fling has been launched.
    fun startFling(
        currentLayout: MarkdownImageViewerLayout,
        velocityTracker: VelocityTracker,
    ): Boolean {
        val currentScale = displayedScale(currentLayout)
        val settledScale = coerceMarkdownImageViewerSettledScale(
            scale = currentScale,
            minimumScale = minimumScale,
        )
        if (abs(currentScale - settledScale) > 0.001f) {
            return false
        }

        val bounds = calculateMarkdownImageViewerTranslationBounds(
            layout = currentLayout,
            scale = currentScale,
        )
        val velocity = velocityTracker.calculateVelocity()
        // Speed limits in px/s: below 50dp/s an axis does not fling, and faster speeds are capped
        // at 8000dp/s.
        val minimumFlingVelocity = with(density) { 50.dp.toPx() }
        val maximumFlingVelocity = with(density) { 8000.dp.toPx() }
        // An axis flings only if its translation bounds leave room, that is, min is less than max.
        val flingVelocityX = if (
            abs(velocity.x) >= minimumFlingVelocity &&
            bounds.minX < bounds.maxX
        ) {
            velocity.x.coerceIn(
                minimumValue = -maximumFlingVelocity,
                maximumValue = maximumFlingVelocity,
            )
        } else {
            0f
        }
        val flingVelocityY = if (
            abs(velocity.y) >= minimumFlingVelocity &&
            bounds.minY < bounds.maxY
        ) {
            velocity.y.coerceIn(
                minimumValue = -maximumFlingVelocity,
                maximumValue = maximumFlingVelocity,
            )
        } else {
            0f
        }
        if (flingVelocityX == 0f && flingVelocityY == 0f) {
            return false
        }

        animationJobState.value?.cancel()
        val startX = translationState.value.x
        val startY = translationState.value.y
        animationJobState.value = scope.launch {
            // Both axes decay concurrently and are awaited together. Each axis writes only its own
            // coordinate and reads the other's latest value, so the two never overwrite each
            // other.
            coroutineScope {
                val xJob = if (flingVelocityX != 0f) {
                    launch {
                        Animatable(startX).animateDecay(
                            initialVelocity = flingVelocityX,
                            animationSpec = flingDecay,
                        ) {
                            // Each frame holds the position inside the bounds, while the decay
                            // itself may run on past them.
                            translationState.value = Offset(
                                x = value.coerceIn(bounds.minX, bounds.maxX),
                                y = translationState.value.y,
                            )
                        }
                    }
                } else {
                    // An axis that does not fling is still clamped once, at its start position.
                    translationState.value = Offset(
                        x = startX.coerceIn(bounds.minX, bounds.maxX),
                        y = translationState.value.y,
                    )
                    null
                }
                val yJob = if (flingVelocityY != 0f) {
                    launch {
                        Animatable(startY).animateDecay(
                            initialVelocity = flingVelocityY,
                            animationSpec = flingDecay,
                        ) {
                            translationState.value = Offset(
                                x = translationState.value.x,
                                y = value.coerceIn(bounds.minY, bounds.maxY),
                            )
                        }
                    }
                } else {
                    translationState.value = Offset(
                        x = translationState.value.x,
                        y = startY.coerceIn(bounds.minY, bounds.maxY),
                    )
                    null
                }
                xJob?.join()
                yJob?.join()
            }
            // A final clamp with the full layout rules runs after both axes stop.
            translationState.value = clampMarkdownImageViewerTranslation(
                offset = translationState.value,
                layout = currentLayout,
                scale = currentScale,
            )
            // Cleared only on normal completion; a canceller handles the handle itself.
            animationJobState.value = null
        }
        return true
    }

    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Only the active page reacts, and only to key-down. Returning true consumes the key.
        if (!active || event.type != KeyEventType.KeyDown) {
            return false
        }
        val viewportCenter = Offset(
            x = viewportSize.value.width / 2f,
            y = viewportSize.value.height / 2f,
        )
        return when {
            event.key == Key.Escape -> {
                onDismiss()
                true
            }
            // Keyboard zoom is discrete, so it uses the tween transition.
            event.utf16CodePoint == '+'.code || event.utf16CodePoint == '='.code -> {
                zoomAround(
                    anchor = viewportCenter,
                    factor = DESKTOP_KEYBOARD_ZOOM_FACTOR,
                    animated = true,
                )
                true
            }
            event.utf16CodePoint == '-'.code || event.utf16CodePoint == '_'.code -> {
                zoomAround(
                    anchor = viewportCenter,
                    factor = 1f / DESKTOP_KEYBOARD_ZOOM_FACTOR,
                    animated = true,
                )
                true
            }
            event.utf16CodePoint == '0'.code -> {
                resetTransform(animated = true)
                true
            }
            event.key == Key.DirectionLeft -> {
                // Left and right change pages only at default width when a neighbour exists.
                // Otherwise they pan: a positive x delta moves the image right, revealing its left
                // side.
                if (isAtDefaultWidth && canGoPrevious) {
                    onPrevious()
                } else {
                    panBy(Offset(keyboardPanDistancePx, 0f))
                }
                true
            }
            event.key == Key.DirectionRight -> {
                if (isAtDefaultWidth && canGoNext) {
                    onNext()
                } else {
                    panBy(Offset(-keyboardPanDistancePx, 0f))
                }
                true
            }
            event.key == Key.DirectionUp -> {
                panBy(Offset(0f, keyboardPanDistancePx))
                true
            }
            event.key == Key.DirectionDown -> {
                panBy(Offset(0f, -keyboardPanDistancePx))
                true
            }
            else -> false
        }
    }

    // A preview key handler sees keys before any focused child does.
    BoxWithConstraints(
        modifier = modifier
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent(::handleKeyEvent),
    ) {
        // Written from the constraints during composition. The layout is remembered with this size
        // as a key, so it is recomputed on resize.
        viewportSize.value = IntSize(
            width = constraints.maxWidth,
            height = constraints.maxHeight,
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .pointerInput(
                    active,
                    imageViewerLayout,
                    minimumScale,
                ) {
                    zoomGestureHandler(
                        active = active,
                        layout = imageViewerLayout,
                        minimumScale = minimumScale,
                        hasUserInteractedState = hasUserInteractedState,
                        animationJobState = animationJobState,
                        scaleState = scaleState,
                        translationState = translationState,
                        coroutineScope = scope,
                    )
                }
                .pointerInput(
                    active,
                    imageViewerLayout,
                    minimumScale,
                    allowHorizontalPageSwipe,
                ) {
                    flingGestureHandler(
                        active = active,
                        minimumScale = minimumScale,
                        imageViewerLayout = imageViewerLayout,
                        allowHorizontalPageSwipe = allowHorizontalPageSwipe,
                        scaleState = scaleState,
                        hasUserInteractedState = hasUserInteractedState,
                        animationJobState = animationJobState,
                        translationState = translationState,
                        lastGestureFocalPointState = lastGestureFocalPointState,
                        density = density,
                        settleTransform = ::settleTransform,
                        startFling = ::startFling,
                    )
                }
                .pointerInput(
                    active,
                    imageViewerLayout,
                    minimumScale,
                ) {
                    tapGestureHandler(
                        active = active,
                        imageViewerLayout = imageViewerLayout,
                        hasUserInteractedState = hasUserInteractedState,
                        animationJobState = animationJobState,
                        scaleState = scaleState,
                        translationState = translationState,
                        scope = scope,
                        onDismiss = onDismiss,
                        onToggleControls = onToggleControls,
                    )
                },
        ) {
            if (imageViewerLayout != null) {
                val measurePolicy = remember(imageViewerLayout) {
                    imageViewerLayoutMeasurePolicy(imageViewerLayout)
                }
                Layout(
                    content = {
                        content.content(
                            Modifier.graphicsLayer {
                                // Pivot at the top-left, so the translation is the image's
                                // top-left on screen, which the focal-point math assumes.
                                transformOrigin = TransformOrigin(
                                    pivotFractionX = 0f,
                                    pivotFractionY = 0f,
                                )
                                // State is read inside the graphicsLayer block, so transform
                                // changes redo only the layer, not recomposition.
                                translationX = displayedTranslation(imageViewerLayout).x
                                translationY = displayedTranslation(imageViewerLayout).y
                                scaleX = displayedScale(imageViewerLayout)
                                scaleY = displayedScale(imageViewerLayout)
                            },
                        )
                    },
                    modifier = Modifier.fillMaxSize(),
                    measurePolicy = measurePolicy,
                )
            } else {
                // With no layout yet, the content stays composed but invisible.
                content.content(Modifier.fillMaxSize().alpha(0f))
            }

            when (content.loadState) {
                MarkdownImageLoadState.Loading -> {
                    CircularProgressIndicator(
                        progress = { content.progress ?: 0f },
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.24f),
                    )
                }

                MarkdownImageLoadState.Error -> {
                    Text(
                        text = image.description.ifBlank { "Image failed to load" },
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(24.dp),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                }

                MarkdownImageLoadState.Success -> Unit
            }
        }
    }
}

// Pan distance per arrow key press.
private val DESKTOP_KEYBOARD_PAN_DISTANCE = 48.dp

private const val DESKTOP_WHEEL_ZOOM_BASE = 1.12f

// Zoom factor per keyboard zoom-in press; zoom-out uses its reciprocal.
private const val DESKTOP_KEYBOARD_ZOOM_FACTOR = 1.25f
