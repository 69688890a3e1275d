/*
 * Builders shared by these tests: node metadata from a key, an image block, a text that is all one
 * link, a two-column table with a linked body cell, and loaded image content. Keys become node
 * keys and test tags, so a test can find a rendered block by the key it was built with.
 */
package org.lorrevex.markdown.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import org.lorrevex.markdown.MarkdownImageBlock
import org.lorrevex.markdown.MarkdownNodeKey
import org.lorrevex.markdown.MarkdownNodeMetadata
import org.lorrevex.markdown.MarkdownTable
import org.lorrevex.markdown.MarkdownTableAlignment
import org.lorrevex.markdown.MarkdownTableCell
import org.lorrevex.markdown.MarkdownTableRow
import org.lorrevex.markdown.MarkdownText
import org.lorrevex.markdown.MarkdownTextMark
import org.lorrevex.markdown.MarkdownTextRange
import org.lorrevex.markdown.MarkdownTextSpan

/**
 * Each node's metadata holds only its key.
 */
internal fun meta(key: String) = MarkdownNodeMetadata(MarkdownNodeKey(key))

/**
 * The description defaults to the key, and the destination is built from the key. The block's
 * remaining fields are null.
 */
internal fun image(key: String, description: String = key) =
    MarkdownImageBlock(description, "https://example.org/$key.png", null, null, null, null, meta(key))

/**
 * One link span covers the whole text, from 0 to its length.
 */
internal fun linkText(text: String, destination: String) = MarkdownText(
    text,
    listOf(MarkdownTextSpan(MarkdownTextRange(0, text.length), MarkdownTextMark.Link(destination, null))),
)

/** A header row and one body row whose second column is end-aligned; the body cell links. */
internal fun table(key: String, caption: String? = "Prices") = MarkdownTable(
    rows = listOf(
        MarkdownTableRow(
            listOf(
                MarkdownTableCell(MarkdownText("Fruit"), true, MarkdownTableAlignment.Start, meta("$key-h0")),
                MarkdownTableCell(MarkdownText("Price"), true, MarkdownTableAlignment.End, meta("$key-h1")),
            ),
        ),
        MarkdownTableRow(
            listOf(
                MarkdownTableCell(linkText("Apple", "https://example.org/apple"), false, MarkdownTableAlignment.Start, meta("$key-c0")),
                MarkdownTableCell(MarkdownText("3"), false, MarkdownTableAlignment.End, meta("$key-c1")),
            ),
        ),
    ),
    columnAlignments = listOf(MarkdownTableAlignment.Start, MarkdownTableAlignment.End),
    caption = caption?.let { MarkdownText(it) },
    metadata = meta(key),
)

/** Loaded content, 400 × 300, tagged with the block's key. */
internal fun loaded(block: MarkdownImageBlock) = MarkdownImageContent(IntSize(400, 300), MarkdownImageLoadState.Success) {
    // The tag is the block's key, so a test can click a loaded image by that key, such as "shown".
    Box(it.background(Color.Gray).testTag(block.metadata.key.value))
}
