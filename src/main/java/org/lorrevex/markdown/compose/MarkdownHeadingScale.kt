package org.lorrevex.markdown.compose

import androidx.compose.runtime.Immutable

/**
 * A heading's font size as a multiple of the body size, and its line height as a multiple of its
 * own font size.
 */
@Immutable
public data class MarkdownHeadingScale(
    val fontSizeFromBody: Float,
    val lineHeightFromHeading: Float,
)
