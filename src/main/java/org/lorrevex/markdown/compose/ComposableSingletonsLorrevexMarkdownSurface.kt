/*
 * Holds one shared, empty composable lambda that takes a row scope and an image block, so every
 * use reuses a single instance.
 */
@file:Suppress(
    "ClassName",
    "RedundantVisibilityModifier",
)

package org.lorrevex.markdown.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.lorrevex.markdown.MarkdownImageBlock

internal object ComposableSingletonsLorrevexMarkdownSurfaceKt {
    internal val noImageViewerActions: @Composable RowScope.(MarkdownImageBlock) -> Unit = { }
}
