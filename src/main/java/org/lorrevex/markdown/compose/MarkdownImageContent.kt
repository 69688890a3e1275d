package org.lorrevex.markdown.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize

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
