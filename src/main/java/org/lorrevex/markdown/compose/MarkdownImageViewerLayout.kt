package org.lorrevex.markdown.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min

/**
 * Where a viewer page shows its image: [baseSize] is the image fitted into [viewportSize], drawn
 * at [resetScale] with its top-left corner at [baseOrigin] until the user zooms or pans.
 */
internal data class MarkdownImageViewerLayout(
    val viewportSize: IntSize,
    val baseSize: Size,
    val baseOrigin: Offset,
    val resetScale: Float,
    val isLongImage: Boolean,
)

internal data class MarkdownImageViewerTranslationBounds(
    val minX: Float,
    val maxX: Float,
    val minY: Float,
    val maxY: Float,
)

private const val MAXIMUM_SETTLED_SCALE = 5f

/**
 * Fits the image into the viewport, centred. An image taller than the viewport's proportions is
 * a long image: it opens at the long-image width (at most [maxLongImageWidth] and the viewport's
 * width), top-aligned, to be read by panning down. Null until both sizes are known.
 */
internal fun calculateMarkdownImageViewerLayout(
    viewportSize: IntSize,
    intrinsicSize: IntSize?,
    maxLongImageWidth: Float,
): MarkdownImageViewerLayout? {
    if (intrinsicSize == null || intrinsicSize.width <= 0 || intrinsicSize.height <= 0) return null
    if (viewportSize.width <= 0 || viewportSize.height <= 0) return null
    val fit = min(
        viewportSize.width.toFloat() / intrinsicSize.width,
        viewportSize.height.toFloat() / intrinsicSize.height,
    )
    val baseSize = Size(intrinsicSize.width * fit, intrinsicSize.height * fit)
    val longImageWidth = min(maxLongImageWidth, viewportSize.width.toFloat())
    val resetScale = if (baseSize.height >= viewportSize.height) max(1f, longImageWidth / baseSize.width) else 1f
    val isLongImage = resetScale > 1f
    return MarkdownImageViewerLayout(
        viewportSize = viewportSize,
        baseSize = baseSize,
        baseOrigin = Offset(
            x = (viewportSize.width - baseSize.width * resetScale) / 2f,
            y = if (isLongImage) 0f else (viewportSize.height - baseSize.height) / 2f,
        ),
        resetScale = resetScale,
        isLongImage = isLongImage,
    )
}

/** The whole image fits at scale 1, so no settled scale goes below it. */
internal fun calculateMarkdownImageViewerMinimumScale(layout: MarkdownImageViewerLayout): Float =
    min(1f, layout.resetScale)

internal fun coerceMarkdownImageViewerSettledScale(scale: Float, minimumScale: Float): Float =
    scale.coerceIn(minimumScale, max(minimumScale, MAXIMUM_SETTLED_SCALE))

/** A pinch may go half past either limit; the settle after the gesture brings it back. */
internal fun coerceMarkdownImageViewerGestureScale(scale: Float, minimumScale: Float): Float =
    scale.coerceIn(minimumScale / 2f, max(minimumScale, MAXIMUM_SETTLED_SCALE) * 1.5f)

/**
 * Translations that keep the scaled image on screen: an axis wider than the viewport may pan
 * until its edge meets the viewport's; a narrower one stays centred.
 */
internal fun calculateMarkdownImageViewerTranslationBounds(
    layout: MarkdownImageViewerLayout,
    scale: Float,
): MarkdownImageViewerTranslationBounds {
    val room = Offset(
        x = layout.viewportSize.width - layout.baseSize.width * scale,
        y = layout.viewportSize.height - layout.baseSize.height * scale,
    )
    return MarkdownImageViewerTranslationBounds(
        minX = if (room.x < 0f) room.x else room.x / 2f,
        maxX = if (room.x < 0f) 0f else room.x / 2f,
        minY = if (room.y < 0f) room.y else room.y / 2f,
        maxY = if (room.y < 0f) 0f else room.y / 2f,
    )
}

internal fun clampMarkdownImageViewerTranslation(
    offset: Offset,
    layout: MarkdownImageViewerLayout,
    scale: Float,
): Offset {
    val bounds = calculateMarkdownImageViewerTranslationBounds(layout, scale)
    return Offset(offset.x.coerceIn(bounds.minX, bounds.maxX), offset.y.coerceIn(bounds.minY, bounds.maxY))
}

/**
 * The translation that moves the image point under [oldCentroid] at [oldScale] to [newCentroid]
 * at [newScale].
 */
internal fun calculateMarkdownImageViewerScaledTranslation(
    oldTranslation: Offset,
    oldScale: Float,
    newScale: Float,
    oldCentroid: Offset,
    newCentroid: Offset,
): Offset = newCentroid - (oldCentroid - oldTranslation) * (newScale / oldScale)
