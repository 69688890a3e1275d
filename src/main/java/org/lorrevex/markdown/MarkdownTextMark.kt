/*
 * Inline marks. A link carries a destination and an optional title.
 */
package org.lorrevex.markdown

sealed interface MarkdownTextMark {
    data class Link(
        val destination: String,
        val title: String?,
    ) : MarkdownTextMark
}
