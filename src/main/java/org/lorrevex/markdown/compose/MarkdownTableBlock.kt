/*
 * Lays out and draws Markdown tables in Compose. Column widths come from measuring every cell
 * twice with the paragraph measurer: once at a near-unbounded width and once at one pixel. The
 * per-column maxima of both measurements go to resolveMarkdownTableWidths together with the
 * available width and a limit derived from the prose measure. The composable reuses a precomputed
 * resolution from LocalMarkdownPrecomputedTableWidths when its recorded width matches, and
 * otherwise computes one. It then draws fixed-width rows inside a horizontally scrollable box.
 */
package org.lorrevex.markdown.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import org.lorrevex.compose.ParagraphMeasurer
import org.lorrevex.compose.toCjkTextStyle
import org.lorrevex.compose.toCoreTextStyle
import org.lorrevex.core.LastLineAlignment
import org.lorrevex.core.LayoutConstraints
import org.lorrevex.core.LineLengthGrid
import org.lorrevex.core.ParagraphStyle
import org.lorrevex.core.ic
import org.lorrevex.markdown.MarkdownTable
import org.lorrevex.markdown.MarkdownTableAlignment
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Used to draw every cell, and copied into the probe style below, so any change here affects both
 * measuring and drawing.
 */
val markdownTableParagraphStyle = ParagraphStyle(
    lastLineAlignment = LastLineAlignment.Start,
    lineOverrideToleranceIc = 0.ic,
)

/**
 * Paragraph style used to measure cells while column widths are resolved;
 * line-length grid allocation is disabled.
 */
val markdownTableProbeParagraphStyle =
    markdownTableParagraphStyle.copy(
        lineLengthGrid = LineLengthGrid(enabled = false),
    )

/**
 * Measures each cell's natural and maximally broken layouts and resolves the
 * table's column widths from them.
 */
fun resolveMarkdownTableWidthResolution(
    block: MarkdownTable,
    style: MarkdownStyle,
    density: Density,
    measurer: ParagraphMeasurer,
    columnCount: Int,
    availableWidthPx: Float,
): MarkdownTableWidthResolution {
    // Padding counts on both sides, so every column's width starts at twice the cell padding, even
    // when the cell is empty.
    val horizontalPadding = with(density) { style.tableCellPadding.toPx() } * 2f
    // This cap includes the padding; the text part of a preferred width may use only what is left
    // after the padding.
    val preferredWidthCap = with(density) { style.tableColumnWidth.toPx() }
    val normalCoreStyle = style.tableText.toCjkTextStyle().toCoreTextStyle(density)
    // Header cells are probed with Medium weight, the same weight used to draw them further down,
    // so their measured widths match the drawn text.
    val headerCoreStyle = style.tableText
        .copy(fontWeight = FontWeight.Medium)
        .toCjkTextStyle()
        .toCoreTextStyle(density)

    // Both lists start at the padding alone, so a column that only has an alignment entry and no
    // cells resolves to padding width.
    val preferredWidths = MutableList(columnCount) { horizontalPadding }
    val minimumWidths = MutableList(columnCount) { horizontalPadding }

    for (row in block.rows) {
        row.cells.forEachIndexed { columnIndex, cell ->
            if (columnIndex >= columnCount) return@forEachIndexed
            val coreStyle = if (cell.header) headerCoreStyle else normalCoreStyle
            // A 100,000 px constraint leaves text effectively unwrapped, so the widest line gives
            // the cell's natural width.
            val unconstrained = measurer.measure(
                cell.text.value,
                LayoutConstraints(100_000f),
                coreStyle,
                markdownTableProbeParagraphStyle,
            )
            // A line's extent adds its indent and hyphen advance to its visual width. Text that
            // yields no lines counts as 0.
            val naturalText = unconstrained.lines.maxOfOrNull { line ->
                line.indent + line.visualWidth + line.hyphenAdvance
            } ?: 0f
            // Example: a cap of 240 with 16 px total padding leaves 224 for text, so natural text
            // of 300 becomes 224 and the preferred width becomes 240. A cap smaller than the
            // padding gives 0 for text.
            val preferredText = naturalText.coerceAtMost((preferredWidthCap - horizontalPadding).coerceAtLeast(0f))
            val preferredWidth = preferredText + horizontalPadding

            // A 1 px constraint forces a break at every opportunity, so the widest line is the
            // longest run of text that cannot be broken.
            val maximallyBroken = measurer.measure(
                cell.text.value,
                LayoutConstraints(1f),
                coreStyle,
                markdownTableProbeParagraphStyle,
            )
            val actualMinimumText = maximallyBroken.lines.maxOfOrNull { line ->
                line.indent + line.visualWidth + line.hyphenAdvance
            } ?: 0f
            // The readable column width is converted using this cell's own font size.
            val readableMaximum = style.tableReadableColumnWidth.toPx(coreStyle.fontSize)
            // Example: an unbreakable run of 40, a readable width of 120 and preferred text of 90
            // give max(40, 90) = 90. With preferred text of 300 the result is 120. The minimum
            // never drops below the unbreakable run.
            val targetText = max(actualMinimumText, readableMaximum.coerceAtMost(preferredText))
            val minimumWidth = targetText + horizontalPadding

            // Each column keeps the largest preferred width and the largest minimum width seen
            // across all rows.
            preferredWidths[columnIndex] = max(preferredWidths[columnIndex], preferredWidth)
            minimumWidths[columnIndex] = max(minimumWidths[columnIndex], minimumWidth)
        }
    }

    // An infinite available width falls back to the sum of the preferred widths.
    val resolvedAvailable = availableWidthPx.takeIf { it.isFinite() }
        ?: preferredWidths.sum()
    // The body font size in pixels scales proseMeasure.fluidStart. That product, clipped to the
    // available width, is passed to the resolver as a further limit.
    val bodyFontSizePx = style.body.toCjkTextStyle().toCoreTextStyle(density).fontSize
    return resolveMarkdownTableWidths(
        preferredWidths,
        minimumWidths,
        resolvedAvailable,
        normalCoreStyle.fontSize,
        min(
            resolvedAvailable,
            style.proseMeasure.fluidStart.value * bodyFontSizePx,
        ),
        horizontalPadding,
    )
}

@Composable
fun DefaultMarkdownTable(
    block: MarkdownTable,
    style: MarkdownStyle,
    onLinkClick: ((String) -> Unit)? = null,
    onFootnoteClick: ((String) -> Unit)? = null,
    inlineSlots: MarkdownInlineSlots = DefaultMarkdownInlineSlots,
) {
    val density = LocalDensity.current
    val measurer = rememberMarkdownParagraphMeasurer()
    val caption = block.caption
    val borderWidthPx = with(density) { style.tableBorderWidth.toPx() }
    // The column count is the larger of the alignment count and the widest row.
    val columnCount = max(block.columnAlignments.size, block.rows.maxOfOrNull { it.cells.size } ?: 0)
    // With zero columns only the caption is drawn, and nothing is measured.
    if (columnCount == 0) caption?.let {
        MarkdownSelectionScope(block.metadata.key.markdownSelectionKey("caption")) {
            DefaultMarkdownCaption(
                caption = it,
                style = style,
                onLinkClick = onLinkClick,
                onFootnoteClick = onFootnoteClick,
                inlineSlots = inlineSlots,
            )
        }
    }
    else BoxWithConstraints(Modifier.fillMaxWidth()) {
        val availableWidthPx = with(density) { maxWidth.toPx() }
        // A precomputed entry is looked up by the block's "widths" selection key.
        val precomputed = LocalMarkdownPrecomputedTableWidths.current[block.metadata.key.markdownSelectionKey("widths")]
        // The resolution is cached on these keys, so a change in maxWidth triggers a new
        // resolution. A precomputed entry is used only when its recorded available width is within
        // 0.5 px of the current one.
        val resolution = remember(block, style, density, measurer, columnCount, maxWidth) {
            precomputed
                ?.takeIf { abs(it.availableWidthPx - availableWidthPx) < 0.5f }
                ?.resolution
                ?: resolveMarkdownTableWidthResolution(
                    block = block,
                    style = style,
                    density = density,
                    measurer = measurer,
                    columnCount = columnCount,
                    availableWidthPx = availableWidthPx,
                )
        }
        val tableWidth = with(density) { resolution.tableWidth.toDp() }
        val columnWidths = resolution.columnWidths.map { with(density) { it.toDp() } }
        // The inner box spans at least the available width, so a narrower
        // table is centred and a wider one scrolls horizontally.
        val scrollContentWidth = maxOf(maxWidth, tableWidth)
        // The outer box fills the parent and scrolls horizontally whenever the table is wider than
        // the parent.
        Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            Box(Modifier.width(scrollContentWidth)) {
                // The table column is centred inside the scroll content, which is at least as wide
                // as the parent.
                Column(Modifier.width(tableWidth).align(Alignment.TopCenter)) {
                    caption?.let {
                        MarkdownSelectionScope(block.metadata.key.markdownSelectionKey("caption")) {
                            DefaultMarkdownCaption(
                                caption = it,
                                style = style,
                                onLinkClick = onLinkClick,
                                onFootnoteClick = onFootnoteClick,
                                inlineSlots = inlineSlots,
                            )
                        }
                        // The caption and its spacing sit above the bordered table, inside the
                        // same centred column.
                        Spacer(Modifier.height(captionSpacing(style)))
                    }
                    // Clipping to the rounded shape keeps header backgrounds and dividers inside
                    // the corners. The border draws only the outer frame.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(style.tableCornerRadius))
                            .border(style.tableBorderWidth, style.tableBorderColor, RoundedCornerShape(style.tableCornerRadius)),
                    ) {
                        block.rows.forEachIndexed { rowIndex, row ->
                            Row(Modifier.height(IntrinsicSize.Min)) {
                                row.cells.forEachIndexed { columnIndex, cell ->
                                    val cellWidth = columnWidths[columnIndex]
                                    val cellBase = Modifier
                                        .width(cellWidth)
                                        .fillMaxHeight()
                                        .let { if (cell.header) it.background(style.tableHeaderBackground) else it }
                                    // The lambda is remembered per row and column index, so it
                                    // keeps the same instance across recompositions.
                                    val cellDraw = remember<ContentDrawScope.() -> Unit>(rowIndex, style, borderWidthPx, columnIndex) {
                                        {
                                            drawContent()
                                            // Each cell draws only its top divider, skipped on the
                                            // first row, and its start divider, skipped on the
                                            // first column. Together with the outer border, this
                                            // draws every interior edge once. The half-stroke
                                            // offset keeps each line inside the cell.
                                            if (rowIndex > 0) drawLine(
                                                style.tableBorderColor,
                                                Offset(0f, borderWidthPx / 2f),
                                                Offset(size.width, borderWidthPx / 2f),
                                                borderWidthPx,
                                            )
                                            if (columnIndex > 0) drawLine(
                                                style.tableBorderColor,
                                                Offset(borderWidthPx / 2f, 0f),
                                                Offset(borderWidthPx / 2f, size.height),
                                                borderWidthPx,
                                            )
                                        }
                                    }
                                    // Drawing is attached before the padding, so dividers and
                                    // backgrounds cover the full cell and not just the padded text
                                    // area.
                                    val cellModifier = cellBase
                                        .drawWithContent(cellDraw)
                                        .padding(style.tableCellPadding)
                                    val weight = if (cell.header) FontWeight.Medium else style.tableText.fontWeight
                                    val align = when (cell.alignment) {
                                        MarkdownTableAlignment.End -> TextAlign.End
                                        MarkdownTableAlignment.Center -> TextAlign.Center
                                        // Unspecified alignment is drawn the same as Start.
                                        MarkdownTableAlignment.Start, MarkdownTableAlignment.Unspecified -> TextAlign.Start
                                    }
                                    val textStyle = style.tableText.copy(fontWeight = weight, textAlign = align)
                                    // Each cell gets its own selection scope, keyed by that cell's
                                    // metadata.
                                    MarkdownSelectionScope(cell.metadata.key.markdownSelectionKey("cell")) {
                                        MarkdownTextBlock(
                                            cell.text,
                                            textStyle,
                                            style,
                                            inlineSlots,
                                            onLinkClick,
                                            onFootnoteClick,
                                            cellModifier,
                                            markdownTableParagraphStyle,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
