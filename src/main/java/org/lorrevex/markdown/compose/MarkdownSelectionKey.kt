package org.lorrevex.markdown.compose

import org.lorrevex.markdown.MarkdownNodeKey

/**
 * Markdown-document-scoped selection root key.
 *
 * `node` is the stable key of the block. `role` partitions a single
 * block into independent role-keyed sub-roots; the default `"text"`
 * is used when no separate partition is needed.
 */
data class MarkdownSelectionKey(
    val node: MarkdownNodeKey,
    val role: String = "text",
)
