package org.lorrevex.markdown

/**
 * Stable identity of a node across parses; equal values name the same node.
 */
data class MarkdownNodeKey(
    val value: String,
)
