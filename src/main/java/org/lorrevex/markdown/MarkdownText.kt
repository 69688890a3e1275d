package org.lorrevex.markdown

/**
 * Inline text with marked ranges.
 */
data class MarkdownText(
    val value: String,
    val spans: List<MarkdownTextSpan> = emptyList(),
)
