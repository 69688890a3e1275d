package org.lorrevex.markdown.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import org.lorrevex.markdown.MarkdownImageBlock

/**
 * Image content supplied by the host for a markdown image block.
 */
@Immutable
public class MarkdownImageContent(
    /** Natural pixel size, or null when unknown. */
    public val intrinsicSize: IntSize?,
    public val loadState: MarkdownImageLoadState,
    /** Optional load progress, or null when not known. */
    public val progress: Float? = null,
    public val content: @Composable (Modifier) -> Unit,
)

/**
 * Image resolver keyed by the parsed [MarkdownImageBlock]; null when none is provided.
 */
public val LocalMarkdownImageProvider: ProvidableCompositionLocal<(@Composable (MarkdownImageBlock) -> MarkdownImageContent?)?> =
    staticCompositionLocalOf { null }

/**
 * Yields null both when no provider is installed and when the provider returns null for this
 * block.
 */
@Composable
internal fun markdownImageContent(block: MarkdownImageBlock): MarkdownImageContent? =
    LocalMarkdownImageProvider.current?.invoke(block)
