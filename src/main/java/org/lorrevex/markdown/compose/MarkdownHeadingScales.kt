/*
 * Holds one MarkdownHeadingScale for each heading level from 1 to 6. The level function returns
 * the entry for a level number, so callers never need their own when branch.
 */
package org.lorrevex.markdown.compose

import androidx.compose.runtime.Immutable

@Immutable
public data class MarkdownHeadingScales(
    val level1: MarkdownHeadingScale = MarkdownHeadingScale(1.5555556f, 1.4f),
    val level2: MarkdownHeadingScale = MarkdownHeadingScale(1.3333334f, 1.45f),
    val level3: MarkdownHeadingScale = MarkdownHeadingScale(1.1111112f, 1.55f),
    val level4: MarkdownHeadingScale = MarkdownHeadingScale(1.0f, 1.625f),
    val level5: MarkdownHeadingScale = MarkdownHeadingScale(1.0f, 1.625f),
    val level6: MarkdownHeadingScale = MarkdownHeadingScale(0.875f, 1.8571428f),
) {
    /**
     * Any value other than 1 to 5 falls to level6, whether it is 0, negative or above 6, so no
     * value throws.
     */
    internal fun level(level: Int): MarkdownHeadingScale = when (level) {
        1 -> level1
        2 -> level2
        3 -> level3
        4 -> level4
        5 -> level5
        else -> level6
    }
}
