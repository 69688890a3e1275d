@file:JvmName("MarkdownImageContentKt")

package org.lorrevex.markdown.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import org.lorrevex.markdown.MarkdownImageBlock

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
