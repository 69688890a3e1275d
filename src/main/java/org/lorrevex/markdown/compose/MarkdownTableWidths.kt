package org.lorrevex.markdown.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import org.lorrevex.compose.ParagraphMeasurer
import org.lorrevex.compose.createPlatformParagraphMeasurer

/** Column widths resolved ahead of composition for a table laid out [availableWidthPx] wide. */
data class MarkdownPrecomputedTableWidths(
    val availableWidthPx: Float,
    val resolution: MarkdownTableWidthResolution,
)

/** Pre-laid-out table widths, keyed by the table's "widths" selection key. */
val LocalMarkdownPrecomputedTableWidths = compositionLocalOf<Map<Any, MarkdownPrecomputedTableWidths>> { emptyMap() }

@Composable
internal fun rememberMarkdownParagraphMeasurer(): ParagraphMeasurer = remember { createPlatformParagraphMeasurer() }

/**
 * Preferred widths when they fit; otherwise each column gives up the same share of its slack
 * toward its minimum; minimums, wider than [availableWidth] and so scrolled, when even those do not
 * fit. No column prefers more than the prose measure unless its minimum needs it. The widths come
 * measured in px at [fontSizePx] and padded by [horizontalPadding] already, so neither bounds them
 * again here.
 */
@Suppress("UNUSED_PARAMETER")
internal fun resolveMarkdownTableWidths(
    preferredWidths: List<Float>,
    minimumWidths: List<Float>,
    availableWidth: Float,
    fontSizePx: Float,
    proseMeasurePx: Float,
    horizontalPadding: Float,
): MarkdownTableWidthResolution {
    val preferred = preferredWidths.mapIndexed { index, width ->
        width.coerceAtMost(proseMeasurePx).coerceAtLeast(minimumWidths[index])
    }
    val preferredTotal = preferred.sum()
    val minimumTotal = minimumWidths.sum()
    val widths = when {
        preferredTotal <= availableWidth -> preferred
        minimumTotal >= availableWidth -> minimumWidths
        else -> {
            val share = (availableWidth - minimumTotal) / (preferredTotal - minimumTotal)
            minimumWidths.mapIndexed { index, minimum -> minimum + (preferred[index] - minimum) * share }
        }
    }
    return MarkdownTableWidthResolution(widths, widths.sum())
}
