/*
 * Per-node metadata, holding only the node's stable key.
 */
package org.lorrevex.markdown

data class MarkdownNodeMetadata(
    val key: MarkdownNodeKey,
)
