/*
 * Builds an AnnotatedString from a MarkdownText's value and its link spans, then shows it with
 * Material3 Text. Links take the theme's primary colour with an underline, and a click hands the
 * destination back through onLinkClick.
 */
package org.lorrevex.markdown.compose

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import org.lorrevex.core.ParagraphStyle
import org.lorrevex.markdown.MarkdownText
import org.lorrevex.markdown.MarkdownTextMark

/**
 * Renders inline text in [textStyle]; each link span is clickable and hands its destination to
 * [onLinkClick]. Compose lays the text out, so [paragraphStyle] is not applied here.
 */
@Composable
internal fun MarkdownTextBlock(
    text: MarkdownText,
    textStyle: TextStyle,
    style: MarkdownStyle,
    inlineSlots: MarkdownInlineSlots?,
    onLinkClick: ((String) -> Unit)?,
    onFootnoteClick: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
    paragraphStyle: ParagraphStyle = ParagraphStyle(),
) {
    // Read from MaterialTheme on each composition, so links follow the current colour scheme.
    val linkStyles = TextLinkStyles(
        SpanStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline),
    )
    // Span ranges are offsets into text.value, so the whole value is appended before any link is
    // added.
    val annotated = buildAnnotatedString {
        append(text.value)
        // Only link marks add an annotation; spans with any other mark leave their text plain.
        // When onLinkClick is null, a link is still styled but its click does nothing.
        text.spans.forEach { span ->
            when (val mark = span.mark) {
                is MarkdownTextMark.Link -> addLink(
                    LinkAnnotation.Clickable(mark.destination, linkStyles) { onLinkClick?.invoke(mark.destination) },
                    span.range.start,
                    span.range.endExclusive,
                )
            }
        }
    }
    Text(annotated, modifier, style = textStyle)
}
