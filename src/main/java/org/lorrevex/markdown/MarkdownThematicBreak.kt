/*
 * A block type that holds nothing except its node metadata.
 */
package org.lorrevex.markdown

data class MarkdownThematicBreak(
    override val metadata: MarkdownNodeMetadata,
) : MarkdownBlock
