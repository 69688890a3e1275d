/*
 * A block that keeps a node type name with its fallback text and metadata.
 */
package org.lorrevex.markdown

data class MarkdownUnsupportedBlock(
    val nodeType: String,
    val fallbackText: String,
    override val metadata: MarkdownNodeMetadata,
) : MarkdownBlock
