package org.lorrevex.markdown.compose

import androidx.compose.runtime.Immutable

/**
 * Gaps before and after a heading of one level, in body lines.
 */
@Immutable
public data class MarkdownHeadingLevelSpacing(
    val beforeBodyLines: Float,
    val afterBodyLines: Float,
)
