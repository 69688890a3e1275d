/*
 * Renders a markdown image block as a figure, with one of two layouts chosen by whether usable
 * image content exists. When there is no content, or loading failed, the description is shown as a
 * link to the image destination, with an optional caption under it. Otherwise, BoxWithConstraints
 * sizes the image from the block's explicit pixel size or the content's intrinsic size, within the
 * available width. The image is drawn with a rounded outline, opens in the image viewer when
 * clicked, shows progress while loading, and sits in a column with its caption. The viewer state
 * and gallery come from the composition's current values and are handed to the click modifier.
 */
package org.lorrevex.markdown.compose

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.lorrevex.markdown.MarkdownImageBlock
import org.lorrevex.markdown.MarkdownText
import org.lorrevex.markdown.MarkdownTextMark
import org.lorrevex.markdown.MarkdownTextRange
import org.lorrevex.markdown.MarkdownTextSpan

@Composable
internal fun DefaultMarkdownImageBlock(
    block: MarkdownImageBlock,
    style: MarkdownStyle,
    onLinkClick: ((String) -> Unit)? = null,
    inlineSlots: MarkdownInlineSlots? = DefaultMarkdownInlineSlots,
) {
    // A blank description falls back to the destination, so the fallback link always has visible
    // text.
    val fallbackDescription = block.description.ifBlank { block.destination }
    val imageContent = markdownImageContent(block)
    val imageViewerState = currentMarkdownImageViewerState()
    val imageGallery = currentMarkdownImageGallery()

    Column(modifier = Modifier.fillMaxWidth()) {
        // The error state is treated the same as having no content, so a failed load still leaves
        // a working link.
        if (imageContent == null || imageContent.loadState == MarkdownImageLoadState.Error) {
            // Without a usable image, show the description as a link to the image destination.
            val text = MarkdownText(
                value = fallbackDescription,
                spans = listOf(
                    MarkdownTextSpan(
                        range = MarkdownTextRange(0, fallbackDescription.length),
                        mark = MarkdownTextMark.Link(block.destination, block.title),
                    ),
                ),
            )
            // The description gets its own selection scope only when there is no caption; when a
            // caption exists, only the caption is wrapped in a scope.
            if (block.caption == null) {
                MarkdownSelectionScope(
                    key = markdownSelectionKey(block.metadata.key, "description"),
                ) {
                    MarkdownTextBlock(
                        text = text,
                        textStyle = style.body,
                        style = style,
                        inlineSlots = inlineSlots,
                        onLinkClick = onLinkClick,
                        null,
                    )
                }
            } else {
                MarkdownTextBlock(
                    text = text,
                    textStyle = style.body,
                    style = style,
                    inlineSlots = inlineSlots,
                    onLinkClick = onLinkClick,
                    null,
                )
            }
            block.caption?.let { caption ->
                MarkdownSelectionScope(
                    key = markdownSelectionKey(block.metadata.key, "caption"),
                ) {
                    DefaultMarkdownFigureCaption(
                        caption = caption,
                        style = style,
                        modifier = Modifier,
                        inlineSlots = inlineSlots,
                        onLinkClick = onLinkClick,
                        null,
                    )
                }
            }
        } else {
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                val intrinsicSize = imageContent.intrinsicSize
                // Each dimension is taken separately: an explicit block width or height overrides
                // only the matching intrinsic value.
                val naturalWidthPx = block.widthPixels ?: intrinsicSize?.width
                val naturalHeightPx = block.heightPixels ?: intrinsicSize?.height
                // The height must be above zero to avoid dividing by zero. For example, 800 by 400
                // pixels gives a ratio of 2.0.
                val intrinsicAspectRatio = if (naturalWidthPx != null && naturalHeightPx != null && naturalHeightPx > 0) {
                    naturalWidthPx.toFloat() / naturalHeightPx.toFloat()
                } else {
                    null
                }
                // Pixel counts are used directly as dp and capped at the constraint width. With a
                // width of 800 and a maxWidth of 360dp, the image is 360dp wide; with no known
                // width, it fills maxWidth.
                val imageWidth = if (naturalWidthPx == null) {
                    maxWidth
                } else {
                    naturalWidthPx.dp.coerceAtMost(maxWidth)
                }
                // The figure can be wider than the image so the caption has room, but never wider
                // than the available space. For example, a 100dp image with a 200dp caption
                // minimum and 360dp available gives a 200dp figure with the image centred in it.
                val figureWidth = maxOf(imageWidth, figureCaptionMinimumWidthDp(style))
                    .coerceAtMost(maxWidth)
                val imageShape = RoundedCornerShape(style.imageCornerRadius)
                // The border is applied before the clip, so the image content and the click area
                // both fall inside the rounded shape.
                val clickableImageModifier = Modifier
                    .width(imageWidth)
                    .then(
                        if (intrinsicAspectRatio != null && intrinsicAspectRatio > 0f) {
                            Modifier.aspectRatio(intrinsicAspectRatio)
                        } else {
                            Modifier
                        },
                    )
                    .border(
                        width = style.imageOutlineWidth,
                        color = style.imageOutlineColor,
                        shape = imageShape,
                    )
                    .clip(imageShape)
                    .openMarkdownImageOnClick(
                        viewerState = imageViewerState,
                        block = block,
                        gallery = imageGallery,
                    )

                Column(
                    modifier = Modifier.width(figureWidth),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = clickableImageModifier,
                        contentAlignment = Alignment.Center,
                    ) {
                        imageContent.content(Modifier.fillMaxSize())
                        if (imageContent.loadState == MarkdownImageLoadState.Loading) {
                            // The lambda is remembered per content instance, so the indicator
                            // reads the current progress on each draw; unknown progress shows as
                            // 0.
                            val progress = remember(imageContent) {
                                { imageContent.progress ?: 0f }
                            }
                            CircularProgressIndicator(
                                progress = progress,
                                modifier = Modifier.size(24.dp),
                                strokeWidth = 2.dp,
                            )
                        }
                    }
                    block.caption?.let { caption ->
                        MarkdownSelectionScope(
                            key = markdownSelectionKey(block.metadata.key, "caption"),
                        ) {
                            // fillMaxWidth here spans the figure width, not the image width, so
                            // the caption can be wider than a narrow image.
                            DefaultMarkdownFigureCaption(
                                caption = caption,
                                style = style,
                                modifier = Modifier.fillMaxWidth(),
                                inlineSlots = inlineSlots,
                                onLinkClick = onLinkClick,
                                null,
                            )
                        }
                    }
                }
            }
        }
    }
}
