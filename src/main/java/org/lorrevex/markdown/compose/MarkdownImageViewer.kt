/*
 * Shows markdown image blocks in a full-screen black viewer that pages horizontally through a
 * gallery with duplicate keys removed. The pager's own scrolling is off: a draggable modifier adds
 * each drag delta into gestureState, and on release resolveMarkdownImagePagerTarget picks a page
 * from the anchor page, the drag distance and the fling velocity. settleToPage then updates
 * intendedPage, reports the image through onImageChange and animates the pager there.
 * intendedPage, not the pager's scroll position, drives the counter, the arrow buttons and the
 * actions slot, so they change as soon as a page is chosen. A tap on a page toggles the top bar,
 * its gradient scrim and the optional desktop arrows together.
 */
package org.lorrevex.markdown.compose

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.lorrevex.markdown.MarkdownImageBlock
import org.lorrevex.markdown.compose.generated.resources.Res
import org.lorrevex.markdown.compose.generated.resources.ic_chevron_left_24dp
import org.lorrevex.markdown.compose.generated.resources.ic_chevron_right_24dp
import org.lorrevex.markdown.compose.generated.resources.next_image
import org.lorrevex.markdown.compose.generated.resources.previous_image
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.DrawableResource

/**
 * Builds a vertical gradient that keeps the color solid from the top down to flatFraction, then
 * fades it to transparent over 17 evenly spaced stops. The fade alpha is alpha·(1−p)²·(1+2p),
 * which equals alpha·(1−3p²+2p³), the smoothstep curve reversed. At p = 0.5 this gives half the
 * alpha, so with alpha 0.6 and flatFraction 0.25 the stop at offset 0.25 + 0.5·0.75 = 0.625 has
 * alpha 0.3.
 */
private fun smoothMarkdownImageViewerScrimBrush(
    color: Color,
    flatFraction: Float = 0f,
): Brush {
    // Values outside the range throw IllegalArgumentException instead of placing stops outside the
    // gradient.
    require(flatFraction in 0f..1f) { "flatFraction must be in [0, 1]" }
    val steps = 16
    val opaqueAlpha = color.alpha
    val colorStops = buildList {
        // This extra stop at 0 with full color, plus the loop's first stop at flatFraction (also
        // full alpha), keeps the band 0..flatFraction solid; with flatFraction 0 the loop's first
        // stop already sits at 0.
        if (flatFraction > 0f) add(0f to color)
        repeat(steps + 1) { index ->
            val progress = index.toFloat() / steps
            val offset = flatFraction + progress * (1f - flatFraction)
            val remaining = 1f - progress
            // Smoothstep falloff from the full alpha down to transparent.
            val alpha = opaqueAlpha * remaining * remaining * (1f + 2f * progress)
            add(offset to color.copy(alpha = alpha))
        }
    }.toTypedArray()
    return Brush.verticalGradient(*colorStops)
}

internal fun markdownImageViewerScrimFlatFraction(
    scrimHeightPx: Float,
    systemBarHeightPx: Float,
    topBarHeightPx: Float,
): Float {
    // A zero or negative scrim height returns 0.1 so the division below never uses a zero or
    // negative divisor.
    if (scrimHeightPx <= 0f) return .1f
    // Holds the scrim solid under all of the status bar and under 10% of the top bar, as a
    // fraction of the scrim height. For example, a scrim of 200 px, a status bar of 48 px and a
    // top bar of 120 px give (48 + 12) / 200 = 0.3.
    val systemBarHeight = systemBarHeightPx.coerceIn(0f, scrimHeightPx)
    // The top bar is clamped to the space left after the status bar, so the two together never
    // exceed the scrim.
    val topBarHeight = topBarHeightPx.coerceIn(0f, scrimHeightPx - systemBarHeight)
    return ((systemBarHeight + topBarHeight * .1f) / scrimHeightPx).coerceIn(0f, 1f)
}

@Composable
fun MarkdownImageViewer(
    image: MarkdownImageBlock,
    imageProvider: @Composable (imageBlock: MarkdownImageBlock) -> MarkdownImageContent,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.(image: MarkdownImageBlock) -> Unit = {},
    images: List<MarkdownImageBlock> = listOf(image),
    onImageChange: (MarkdownImageBlock) -> Unit = {},
) {
    // Keeps the first image for each metadata key and appends the opened image when its key is
    // missing. The gallery therefore always has at least one entry and always contains the opened
    // image.
    val gallery = remember(images, image) {
        val uniqueImages = images.distinctBy { it.metadata.key }
        if (uniqueImages.any { it.metadata.key == image.metadata.key }) {
            uniqueImages
        } else {
            uniqueImages + image
        }
    }
    // indexOfFirst returns −1 when nothing matches; the clamp turns that into the first page.
    val initialPage = gallery.indexOfFirst { it.metadata.key == image.metadata.key }.coerceAtLeast(0)
    val pagerState = rememberPagerState(
        initialPage = initialPage,
        pageCount = { gallery.size },
    )
    val minimumFlingVelocity = LocalViewConfiguration.current.minimumFlingVelocity
    val viewerDensity = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Records per image key whether that page reports default scale. The map is recreated when the
    // gallery changes; a key that has not reported yet reads as null.
    val pagesAtDefaultScale = remember(gallery) { mutableStateMapOf<Any, Boolean>() }
    // The committed page. settleToPage sets it before the scroll animation starts, so it can be
    // ahead of pagerState's own current page while the pager animates.
    val intendedPage = remember(gallery) { mutableIntStateOf(initialPage) }
    val gestureState = remember(gallery) { MarkdownImagePagerGesture(initialPage) }
    // Each horizontal drag delta is added to gestureState.dragDistancePx, which onDragStarted
    // resets and onDragStopped reads.
    val pagerDragState = remember(pagerState, gestureState) {
        MarkdownImagePagerDragState(pagerState) { deltaPx ->
            gestureState.dragDistancePx += deltaPx
        }
    }
    var imageControlsVisible by remember { mutableStateOf(true) }
    // Measured height of the top-bar row; it stays 0 until that row has been laid out, so the
    // first scrim leaves no room for the bar.
    var topBarHeightPx by remember { mutableIntStateOf(0) }
    // The clamp keeps the index valid if the gallery gets shorter; the range is never empty
    // because the gallery always contains the opened image.
    val currentPage = intendedPage.intValue.coerceIn(gallery.indices)
    val currentImage = gallery[currentPage]
    val previousEnabled = currentPage > 0
    val nextEnabled = currentPage < gallery.lastIndex

    // Ignores out-of-range pages, so a "next" call on the last page does nothing. Otherwise it
    // commits the page and notifies the caller right away, then launches the scroll animation. The
    // pointer velocity is negated because a rightward drag moves the pager back toward lower
    // pages.
    fun settleToPage(page: Int, pointerVelocityPxPerSecond: Float = 0f) {
        if (page !in gallery.indices) return
        intendedPage.intValue = page
        onImageChange(gallery[page])
        scope.launch {
            pagerState.settleToPageWithoutOvershoot(
                page = page,
                pointerVelocityPxPerSecond = -pointerVelocityPxPerSecond,
            )
        }
    }

    MarkdownImageViewerSystemBarsEffect(imageControlsVisible)

    Box(modifier = modifier.background(Color.Black)) {
        // userScrollEnabled is false, so the draggable modifier below is the only way to drag
        // between pages. Dragging is on only when there is more than one image and the current
        // page has not reported false for default scale; a page that has not reported yet still
        // allows swiping. startDragImmediately lets a touch catch the pager while a settle
        // animation is still running. Each drag is anchored to intendedPage, not to the pager's
        // position, and starts its distance at 0. Pages are keyed by image key, so page state
        // stays with its image.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .draggable(
                    state = pagerDragState,
                    orientation = Orientation.Horizontal,
                    enabled = gallery.size > 1 &&
                        pagesAtDefaultScale[gallery[currentPage].metadata.key] != false,
                    startDragImmediately = pagerState.isScrollInProgress,
                    onDragStarted = {
                        gestureState.anchorPage = intendedPage.intValue
                        gestureState.dragDistancePx = 0f
                    },
                    onDragStopped = { velocityPxPerSecond ->
                        val gestureTargetPage = resolveMarkdownImagePagerTarget(
                            anchorPage = gestureState.anchorPage,
                            dragDistancePx = gestureState.dragDistancePx,
                            velocityPxPerSecond = velocityPxPerSecond,
                            minimumFlingVelocity = minimumFlingVelocity,
                            pageSizePx = pagerState.layoutInfo.pageSize,
                            pageCount = gallery.size,
                        )
                        settleToPage(gestureTargetPage, velocityPxPerSecond)
                    },
                ),
            userScrollEnabled = false,
            key = { page -> imageViewerSaveableKey(gallery[page].metadata.key) },
            overscrollEffect = null,
        ) { page ->
            val pageImage = gallery[page]
            // Previous and next are computed from this page's own index, so every page steps
            // relative to itself; only the page matching currentPage is active.
            MarkdownImageViewerPage(
                image = pageImage,
                imageProvider = imageProvider,
                onDismiss = onDismiss,
                active = page == currentPage,
                allowHorizontalPageSwipe = gallery.size > 1,
                canGoPrevious = page > 0,
                canGoNext = page < gallery.lastIndex,
                onPrevious = { settleToPage(page - 1) },
                onNext = { settleToPage(page + 1) },
                onToggleControls = { imageControlsVisible = !imageControlsVisible },
                onDefaultWidthChanged = { atDefaultScale ->
                    pagesAtDefaultScale[pageImage.metadata.key] = atDefaultScale
                },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // The side arrows appear only when markdownImageViewerHasDesktopNavigation is true and
        // there is more than one image; they fade with the other controls.
        if (markdownImageViewerHasDesktopNavigation && gallery.size > 1) {
            AnimatedVisibility(
                visible = imageControlsVisible,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 16.dp),
                enter = fadeIn(animationSpec = tween(durationMillis = 180)),
                exit = fadeOut(animationSpec = tween(durationMillis = 180)),
            ) {
                // Disabled on the first page; the click steps from the committed page, not from
                // the pager's current scroll position.
                MarkdownImageNavigationButton(
                    enabled = previousEnabled,
                    onClick = { settleToPage(currentPage - 1) },
                    icon = Res.drawable.ic_chevron_left_24dp,
                    contentDescription = stringResource(Res.string.previous_image),
                )
            }

            AnimatedVisibility(
                visible = imageControlsVisible,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 16.dp),
                enter = fadeIn(animationSpec = tween(durationMillis = 180)),
                exit = fadeOut(animationSpec = tween(durationMillis = 180)),
            ) {
                MarkdownImageNavigationButton(
                    enabled = nextEnabled,
                    onClick = { settleToPage(currentPage + 1) },
                    icon = Res.drawable.ic_chevron_right_24dp,
                    contentDescription = stringResource(Res.string.next_image),
                )
            }
        }

        // The top bar fades in while sliding down from half its own height above the top edge, and
        // reverses that on exit.
        AnimatedVisibility(
            visible = imageControlsVisible,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(animationSpec = tween(durationMillis = 240, easing = FastOutSlowInEasing)) +
                slideInVertically(animationSpec = tween(durationMillis = 240, easing = FastOutSlowInEasing)) {
                    -it / 2
                },
            exit = fadeOut(animationSpec = tween(durationMillis = 240, easing = FastOutSlowInEasing)) +
                slideOutVertically(animationSpec = tween(durationMillis = 240, easing = FastOutSlowInEasing)) {
                    -it / 2
                },
        ) {
            val topBarHeight = with(viewerDensity) { topBarHeightPx.toDp() }
            val systemBarHeightPx = WindowInsets.statusBars.getTop(viewerDensity)
            val systemBarHeight = with(viewerDensity) { systemBarHeightPx.toDp() }
            // The scrim covers the status bar, the measured top bar and another 32 dp of fade
            // below it.
            val scrimHeight = systemBarHeight + topBarHeight + 32.dp
            val scrimHeightPx = with(viewerDensity) { scrimHeight.toPx() }
            val solidHeightFraction = markdownImageViewerScrimFlatFraction(
                scrimHeightPx = scrimHeightPx,
                systemBarHeightPx = systemBarHeightPx.toFloat(),
                topBarHeightPx = topBarHeightPx.toFloat(),
            )
            // The brush is rebuilt only when the solid fraction changes, not on every
            // recomposition.
            val scrimBrush = remember(solidHeightFraction) {
                smoothMarkdownImageViewerScrimBrush(
                    color = Color.Black.copy(alpha = .60f),
                    flatFraction = solidHeightFraction,
                )
            }
            Box(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The scrim is drawn first and is not padded, so it runs up behind the status bar,
                // while the controls in the next box start below the status bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(scrimHeight)
                        .background(scrimBrush),
                )
                Box(
                    modifier = Modifier.fillMaxWidth().statusBarsPadding(),
                ) {
                    // Reporting the row height into topBarHeightPx recomposes the scrim, so its
                    // height and solid band follow the real size of the bar.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 6.dp)
                            .onSizeChanged { topBarHeightPx = it.height },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Surface(
                            shape = CircleShape,
                            color = Color.Black.copy(alpha = .24f),
                        ) {
                            IconButton(
                                onClick = onDismiss,
                                modifier = Modifier.markdownClickablePointer(),
                            ) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        }
                        Row(
                            modifier = Modifier.padding(start = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Animates the 1-based page number with a 120 ms crossfade.
                            // SizeTransform without clipping lets the width change smoothly, for
                            // example going from 9 to 10.
                            AnimatedContent(
                                targetState = currentPage + 1,
                                contentAlignment = Alignment.CenterStart,
                                transitionSpec = {
                                    fadeIn(animationSpec = tween(durationMillis = 120)) togetherWith
                                        fadeOut(animationSpec = tween(durationMillis = 120)) using
                                        SizeTransform(clip = false) { _, _ ->
                                            tween(
                                                durationMillis = 120,
                                                easing = FastOutSlowInEasing,
                                            )
                                        }
                                },
                                label = "Markdown image index",
                            ) { index ->
                                Text(
                                    text = index.toString(),
                                    color = Color.White,
                                    style = MaterialTheme.typography.titleLarge,
                                )
                            }
                            // The total is plain text, so only the current number animates when
                            // the page changes.
                            Text(
                                text = " / ${gallery.size}",
                                color = Color.White,
                                style = MaterialTheme.typography.titleLarge,
                            )
                        }
                        Spacer(Modifier.weight(1f))
                        // Actions get the image of the committed page, which can already be the
                        // new image while the pager is still scrolling to it.
                        actions(currentImage)
                    }
                }
            }
        }
    }
}

/**
 * A round 48 dp button. When disabled, it fades the whole button to 0.54 alpha and halves its
 * backdrop from 0.32 to 0.16 black, so a disabled arrow stays visible but reads as inactive.
 */
@Composable
private fun MarkdownImageNavigationButton(
    enabled: Boolean,
    onClick: () -> Unit,
    icon: DrawableResource,
    contentDescription: String,
) {
    Surface(
        modifier = Modifier
            .size(48.dp)
            .alpha(if (enabled) 1f else .54f),
        shape = CircleShape,
        color = Color.Black.copy(alpha = if (enabled) .32f else .16f),
    ) {
        IconButton(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier.fillMaxSize().markdownClickablePointer(enabled = enabled),
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = contentDescription,
                modifier = Modifier.size(24.dp),
                tint = Color.White,
            )
        }
    }
}
