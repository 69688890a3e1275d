/*
 * Pairs a text range with the mark that applies across it.
 */
package org.lorrevex.markdown

data class MarkdownTextSpan(
    val range: MarkdownTextRange,
    val mark: MarkdownTextMark,
)
