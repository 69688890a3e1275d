package org.lorrevex.markdown.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import org.lorrevex.markdown.MarkdownNodeKey

internal fun markdownSelectionKey(key: MarkdownNodeKey, role: String = "text"): MarkdownSelectionKey =
    MarkdownSelectionKey(key, role)

@JvmName("nodeMarkdownSelectionKey")
internal fun MarkdownNodeKey.markdownSelectionKey(role: String = "text"): MarkdownSelectionKey =
    markdownSelectionKey(this, role)

/** Gives [content] the identity of its selection root, so it keeps its state under [key]. */
@Composable
internal fun MarkdownSelectionScope(key: MarkdownSelectionKey, content: @Composable () -> Unit) {
    key(key) { content() }
}
