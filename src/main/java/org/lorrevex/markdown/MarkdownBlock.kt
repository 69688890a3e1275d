package org.lorrevex.markdown

/**
 * A block of a parsed markdown document.
 */
sealed interface MarkdownBlock {
    val metadata: MarkdownNodeMetadata
}
