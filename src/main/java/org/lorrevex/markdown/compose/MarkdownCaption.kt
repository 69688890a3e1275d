package org.lorrevex.markdown.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import org.lorrevex.markdown.MarkdownText

/** Gap between a caption and the table or figure it names. */
internal fun captionSpacing(style: MarkdownStyle): Dp = style.compactBlockSpacing

/** Narrowest a figure gets, so that a small image does not squeeze its caption. */
internal fun figureCaptionMinimumWidthDp(style: MarkdownStyle): Dp = style.figureCaptionMinimumWidth

@Composable
internal fun DefaultMarkdownCaption(
    caption: MarkdownText,
    style: MarkdownStyle,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
    inlineSlots: MarkdownInlineSlots?,
) {
    MarkdownTextBlock(caption, style.caption, style, inlineSlots, onLinkClick, onFootnoteClick)
}

/** A caption below a figure, centred and set off from the image by [captionSpacing]. */
@Composable
internal fun DefaultMarkdownFigureCaption(
    caption: MarkdownText,
    style: MarkdownStyle,
    modifier: Modifier,
    inlineSlots: MarkdownInlineSlots?,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
) {
    MarkdownTextBlock(
        caption,
        style.caption.copy(textAlign = TextAlign.Center),
        style,
        inlineSlots,
        onLinkClick,
        onFootnoteClick,
        modifier.padding(top = captionSpacing(style)),
    )
}
