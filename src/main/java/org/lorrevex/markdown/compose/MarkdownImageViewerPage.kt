/*
 * Shows one image of a markdown image viewer on a black, focusable page and lets the user zoom and
 * pan it with keys, the scroll wheel, gestures and taps. Scale, translation, the user-interaction
 * flag and the running animation job are each held in one state object that is shared by the key
 * handling, the three pointer handlers and the drawing code. Each handler reads and writes the
 * same objects. The layout is computed from the measured viewport and the image's intrinsic size,
 * and the minimum scale comes from that layout. The image is drawn through a graphics layer that
 * reads the displayed scale and translation, with a spinner or error text shown on top.
 */
package org.lorrevex.markdown.compose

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
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.Job
import org.lorrevex.markdown.MarkdownImageBlock

/**
 * Arrow keys call onPrevious or onNext only while the image is at its default width and the
 * matching can-flag is true. onDefaultWidthChanged reports that same default-width test whenever
 * it flips. When active is false, key events are ignored and focus is not requested.
 */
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
    // Converts the pan step to pixels with the current density, so at density 2 each arrow press
    // moves 96 px.
    val keyboardPanDistancePx = with(density) { DESKTOP_KEYBOARD_PAN_DISTANCE.toPx() }
    // The provider is called on every composition, and the returned content supplies the intrinsic
    // size, the load state, the progress and the composable slot used below.
    val content = imageProvider(image)
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val flingDecay = rememberSplineBasedDecay<Float>()

    // Viewing state
    val viewportSize = remember(image) { mutableStateOf(IntSize.Zero) }
    val scaleState = remember(image) { mutableFloatStateOf(1f) }
    val translationState = remember(image) { mutableStateOf(Offset.Zero) }
    val hasUserInteractedState = remember(image) { mutableStateOf(false) }
    // Holds the running transform animation so that a pan, a reset or a layout change can cancel
    // it before writing new values.
    val animationJobState = remember(image) { mutableStateOf<Job?>(null) }

    // Gesture tracking
    val lastGestureFocalPointState = remember(image) { mutableStateOf<Offset?>(null) }

    // Derived layout data
    val maxLongImageWidthPx = with(density) { 600.dp.toPx() }
    // The layout is recomputed only when the viewport, the intrinsic size or the density-scaled
    // width cap changes. A null result means no layout is available, and every user of it then
    // does nothing or falls back.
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
    val minimumScale = remember(imageViewerLayout) {
        // Falls back to 1f while there is no layout.
        imageViewerLayout?.let(::calculateMarkdownImageViewerMinimumScale) ?: 1f
    }

    // These local wrappers bind this page's state objects, so the graphics layer, reset and pan
    // all read the same displayed values.
    fun displayedScale(layout: MarkdownImageViewerLayout): Float =
        markdownImageViewerDisplayedScale(hasUserInteractedState, animationJobState, scaleState, layout)

    fun displayedTranslation(layout: MarkdownImageViewerLayout): Offset =
        markdownImageViewerDisplayedTranslation(hasUserInteractedState, animationJobState, translationState, layout)

    // By default an animation starts from the stored values. resetTransform passes the displayed
    // values instead, so the animation begins where the image is currently drawn.
    fun animateTransform(
        targetScale: Float,
        targetTranslation: Offset,
        useQuickAnimation: Boolean,
        startScale: Float = scaleState.floatValue,
        startTranslation: Offset = translationState.value,
    ) = markdownImageViewerAnimateTransform(
        scope, scaleState, translationState, animationJobState,
        targetScale, targetTranslation, useQuickAnimation, startScale, startTranslation,
    )

    // This runs whenever the layout changes, for example on a window resize. A running animation
    // is cancelled first so it cannot keep writing values meant for the old layout. Without prior
    // interaction, the image snaps to the new reset scale and origin. Otherwise the user's zoom is
    // kept, coerced to the new minimum, and the translation is clamped to the new bounds.
    LaunchedEffect(
        imageViewerLayout,
        minimumScale,
    ) {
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

    // This is true when there is no layout. The 0.01 tolerance means that with a resetScale of
    // 0.5, a displayed scale of 0.505 still counts as default width.
    val isAtDefaultWidth = imageViewerLayout?.let { currentLayout ->
        abs(displayedScale(currentLayout) - currentLayout.resetScale) < 0.01f
    } ?: true

    // Keyed on the boolean, so the callback fires only when the value changes.
    LaunchedEffect(isAtDefaultWidth) {
        onDefaultWidthChanged(isAtDefaultWidth)
    }

    // Focus is requested when this page becomes active or its image changes, so key events reach
    // onPreviewKeyEvent.
    LaunchedEffect(active, image) {
        if (active) {
            focusRequester.requestFocus()
        }
    }

    // These named arguments match the other zoomAround overload, which takes the shared state
    // objects, so this call delegates there and is not recursive.
    fun zoomAround(
        anchor: Offset,
        factor: Float,
        animated: Boolean,
    ) = zoomAround(
        layout = imageViewerLayout,
        minimumScale = minimumScale,
        hasUserInteracted = hasUserInteractedState,
        animationJob = animationJobState,
        scale = scaleState,
        translation = translationState,
        scope = scope,
        focal = anchor,
        factor = factor,
        animate = animated,
    )

    // Sets the interaction flag before animating, so the layout effect afterwards keeps the user's
    // transform instead of resetting it.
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

    // Cancels any animation and freezes the scale at its displayed value. It then moves the
    // translation by delta and clamps it to the layout at that scale, so repeated presses stop at
    // the edge.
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

    // Handles only KeyDown while active. Returning true consumes the event, and returning false
    // lets it pass on.
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (!active || event.type != KeyEventType.KeyDown) {
            return false
        }
        // This is the zoom anchor for keyboard zoom. An 800×600 viewport gives (400, 300).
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
            // When navigation is not possible, a positive x delta moves the content right, which
            // reveals more of its left side.
            event.key == Key.DirectionLeft -> {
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
            // Up moves the content down by one step, and Down moves it up.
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

    // focusRequester comes before focusable in the chain, so requestFocus targets this focusable
    // node.
    BoxWithConstraints(
        modifier = modifier
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent(::handleKeyEvent),
    ) {
        // Writes the measured constraints into state during composition, which feeds the layout
        // calculation above.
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
                    block = ScrollZoomHandler(
                        active = active,
                        layout = imageViewerLayout,
                        minimumScale = minimumScale,
                        hasUserInteracted = hasUserInteractedState,
                        animationJob = animationJobState,
                        scale = scaleState,
                        translation = translationState,
                        scope = scope,
                    ),
                )
                .pointerInput(
                    active,
                    imageViewerLayout,
                    minimumScale,
                    allowHorizontalPageSwipe,
                    block = MarkdownImageViewerGestureHandler(
                        active = active,
                        minimumScale = minimumScale,
                        imageLayout = imageViewerLayout,
                        allowHorizontalPageSwipe = allowHorizontalPageSwipe,
                        scaleState = scaleState,
                        hasUserInteractedState = hasUserInteractedState,
                        animationJobState = animationJobState,
                        translationState = translationState,
                        lastGestureAnchorState = lastGestureFocalPointState,
                        density = density,
                        scope = scope,
                        decay = flingDecay,
                    ),
                )
                .pointerInput(
                    active,
                    imageViewerLayout,
                    minimumScale,
                    block = MarkdownImageViewerTapHandler(
                        active = active,
                        imageLayout = imageViewerLayout,
                        hasUserInteractedState = hasUserInteractedState,
                        animationJobState = animationJobState,
                        scaleState = scaleState,
                        translationState = translationState,
                        scope = scope,
                        onDismiss = onDismiss,
                        onToggleControls = onToggleControls,
                    ),
                ),
        ) {
            // With the pivot at the top-left, the translation and scale are viewport pixels
            // measured from the image's origin as placed by the measure policy.
            if (imageViewerLayout != null) {
                val measurePolicy = remember(imageViewerLayout) {
                    MarkdownImageViewerImageMeasurePolicy(imageViewerLayout)
                }
                Layout(
                    content = {
                        content.content(
                            Modifier.graphicsLayer {
                                transformOrigin = TransformOrigin(
                                    pivotFractionX = 0f,
                                    pivotFractionY = 0f,
                                )
                                // The values are read inside the graphicsLayer block, so state
                                // changes update the layer without recomposing the content.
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
                // With no layout, the content is still composed but drawn fully transparent.
                content.content(Modifier.fillMaxSize().alpha(0f))
            }

            when (content.loadState) {
                MarkdownImageLoadState.Loading -> {
                    // A null progress shows as an empty ring at 0.
                    CircularProgressIndicator(
                        progress = { content.progress ?: 0f },
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White,
                        trackColor = Color.White.copy(alpha = 0.24f),
                    )
                }

                MarkdownImageLoadState.Error -> {
                    // Falls back to fixed text when the description is blank.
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

internal const val DESKTOP_WHEEL_ZOOM_BASE = 1.12f

// Zoom factor per keyboard zoom-in press; zoom-out uses its reciprocal.
private const val DESKTOP_KEYBOARD_ZOOM_FACTOR = 1.25f
