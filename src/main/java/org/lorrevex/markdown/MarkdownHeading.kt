/*
 * A heading block with its level, text and node metadata.
 */
package org.lorrevex.markdown

data class MarkdownHeading(
    val level: Int,
    val text: MarkdownText,
    override val metadata: MarkdownNodeMetadata,
) : MarkdownBlock
