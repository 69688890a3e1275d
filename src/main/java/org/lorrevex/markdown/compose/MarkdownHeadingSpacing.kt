/*
 * Holds per-level heading spacing plus one body-line gap. linesBetween picks a value by which of
 * the two neighbouring positions carry a heading level. The init check rejects a bad gap when the
 * object is built.
 */
package org.lorrevex.markdown.compose

import androidx.compose.runtime.Immutable

@Immutable
public data class MarkdownHeadingSpacing(
    val level1: MarkdownHeadingLevelSpacing = MarkdownHeadingLevelSpacing(1.0f, 0.5f),
    val level2: MarkdownHeadingLevelSpacing = MarkdownHeadingLevelSpacing(1.0f, 0.5f),
    val level3: MarkdownHeadingLevelSpacing = MarkdownHeadingLevelSpacing(0.5f, 0.25f),
    val level4: MarkdownHeadingLevelSpacing = MarkdownHeadingLevelSpacing(0.5f, 0.25f),
    val level5: MarkdownHeadingLevelSpacing = MarkdownHeadingLevelSpacing(0.5f, 0.0f),
    val level6: MarkdownHeadingLevelSpacing = MarkdownHeadingLevelSpacing(0.5f, 0.0f),
    val betweenBodyLines: Float = 1.0f,
) {
    init {
        // Throws IllegalArgumentException for NaN, infinity or a negative value, so linesBetween
        // never returns one of these from betweenBodyLines.
        require(betweenBodyLines.isFinite() && betweenBodyLines >= 0f)
    }

    /**
     * Both set returns betweenBodyLines. Otherwise the one non-null level is used, so (null, 2)
     * gives level2.beforeBodyLines and (3, null) gives level3.afterBodyLines. (null, null) gives
     * null.
     */
    internal fun linesBetween(previousLevel: Int?, nextLevel: Int?): Float? = when {
        previousLevel != null && nextLevel != null -> betweenBodyLines
        nextLevel != null -> level(nextLevel).beforeBodyLines
        previousLevel != null -> level(previousLevel).afterBodyLines
        else -> null
    }

    /**
     * Same fallback as in MarkdownHeadingScales: levels outside 1 to 5 use level6.
     */
    private fun level(level: Int): MarkdownHeadingLevelSpacing = when (level) {
        1 -> level1
        2 -> level2
        3 -> level3
        4 -> level4
        5 -> level5
        else -> level6
    }
}
