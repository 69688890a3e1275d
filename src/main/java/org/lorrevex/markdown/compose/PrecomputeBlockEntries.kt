/*
 * Forwards a single block's precomputation to precomputeMarkdownBlockEntries, passing the style,
 * inline slots, math runtime, density, both widths and the measurer unchanged and in the same
 * order, and returns its entries.
 */
package org.lorrevex.markdown.compose

import androidx.compose.ui.unit.Density
import org.lorrevex.compose.ParagraphMeasurer
import org.lorrevex.markdown.MarkdownBlock

private suspend fun precomputeBlockEntries(
    block: MarkdownBlock,
    style: MarkdownStyle,
    inlineSlots: MarkdownInlineSlots,
    mathRuntime: MarkdownMathRuntime,
    density: Density,
    viewportWidthPx: Float,
    fullWidthPx: Float,
    measurer: ParagraphMeasurer,
): MarkdownPrecomputedEntries =
    precomputeMarkdownBlockEntries(
        block,
        style,
        inlineSlots,
        mathRuntime,
        density,
        viewportWidthPx,
        fullWidthPx,
        measurer,
    )
