/*
 * Lays out a single block before it is composed. Heading and unsupported-block text is measured to
 * a pixel height, and a table gets its column widths. Results come back under selection keys: the
 * default text role for layouts and the widths role for tables. The surface and the table look the
 * results up again under those keys.
 */
package org.lorrevex.markdown.compose

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import kotlin.math.ceil
import kotlin.math.max
import org.lorrevex.compose.ParagraphMeasurer
import org.lorrevex.compose.toCjkTextStyle
import org.lorrevex.compose.toCoreTextStyle
import org.lorrevex.core.LayoutConstraints
import org.lorrevex.markdown.MarkdownBlock
import org.lorrevex.markdown.MarkdownHeading
import org.lorrevex.markdown.MarkdownTable
import org.lorrevex.markdown.MarkdownUnsupportedBlock

/** A block's text laid out [widthPx] wide ahead of composition: [heightPx] tall. */
data class MarkdownPrecomputedLayout(
    val widthPx: Float,
    val heightPx: Int,
)

/** What one block's pre-layout found, keyed as the surface and the table read it back. */
class MarkdownPrecomputedEntries(
    val layouts: Map<Any, MarkdownPrecomputedLayout>,
    val tableWidths: Map<Any, MarkdownPrecomputedTableWidths>,
)

/**
 * Text blocks are laid out [contentWidthPx] wide (the prose measure); tables get their column
 * widths for the full [viewportWidthPx].
 */
internal fun precomputeMarkdownBlockEntries(
    block: MarkdownBlock,
    style: MarkdownStyle,
    inlineSlots: MarkdownInlineSlots,
    mathRuntime: MarkdownMathRuntime,
    density: Density,
    contentWidthPx: Float,
    viewportWidthPx: Float,
    measurer: ParagraphMeasurer,
): MarkdownPrecomputedEntries {
    val ownerKey = markdownSelectionKey(block.metadata.key)
    /**
     * Only headings and unsupported blocks yield text and a style; every other block gets a null
     * pair and falls through to the table check.
     */
    val (text, textStyle) = when (block) {
        is MarkdownHeading -> block.text.value to style.heading(block.level)
        is MarkdownUnsupportedBlock -> block.fallbackText to style.body
        else -> null to null
    }
    if (text != null && textStyle != null) {
        val coreStyle = textStyle.toCjkTextStyle().toCoreTextStyle(density)
        // When the style has no line height, a line counts as 1.2 times the font size, so a 16 px
        // font gives 19.2 px lines.
        val lineHeightPx = if (textStyle.lineHeight == TextUnit.Unspecified) {
            coreStyle.fontSize * 1.2f
        } else {
            with(density) { textStyle.lineHeight.toPx() }
        }
        val lines = measurer.measure(text, LayoutConstraints(contentWidthPx), coreStyle, markdownTableParagraphStyle).lines
        // Only the line count from the measurer is used: height is ceil(max(1, lines) ×
        // lineHeight). Empty text still takes one line, and 3 lines at 19.2 px give 57.6, rounded
        // up to 58.
        val layout = MarkdownPrecomputedLayout(contentWidthPx, ceil(max(1, lines.size) * lineHeightPx).toInt())
        return MarkdownPrecomputedEntries(mapOf(ownerKey to layout), emptyMap())
    }
    if (block is MarkdownTable) {
        // The wider of the alignment list and the longest row sets the column count, so ragged
        // rows still get every column. With no rows and no alignments the count is 0.
        val columnCount = max(block.columnAlignments.size, block.rows.maxOfOrNull { it.cells.size } ?: 0)
        // The widths are resolved for the full viewport width, not the narrower prose measure used
        // for text.
        val resolution = resolveMarkdownTableWidthResolution(block, style, density, measurer, columnCount, viewportWidthPx)
        return MarkdownPrecomputedEntries(
            emptyMap(),
            mapOf(block.metadata.key.markdownSelectionKey("widths") to MarkdownPrecomputedTableWidths(viewportWidthPx, resolution)),
        )
    }
    /**
     * Blocks that are neither text nor a table contribute nothing.
     */
    return MarkdownPrecomputedEntries(emptyMap(), emptyMap())
}
