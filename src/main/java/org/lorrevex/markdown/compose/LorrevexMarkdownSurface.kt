/*
 * Renders a list of blocks in a column, either all at once or, given a MarkdownDeferredLayout,
 * through DeferredMarkdownBlocks. The surface works out the prose measure and the gaps between
 * blocks. It provides the image viewer state, the gallery and the precomputed table widths as
 * composition locals, and hosts the viewer popup. In deferred mode each slot holds either a
 * composed block or a Spacer of measured or estimated height. A derived window of indices near the
 * viewport decides which. A kept range holds blocks composed until the window settles. A
 * background effect pre-lays out blocks into precomputedLayouts. Size changes above the topmost
 * visible block are passed to compensateScrollBy.
 */
package org.lorrevex.markdown.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import org.lorrevex.compose.ParagraphMeasurementSession
import org.lorrevex.markdown.MarkdownBlock
import org.lorrevex.markdown.MarkdownHeading
import org.lorrevex.markdown.MarkdownImageBlock
import org.lorrevex.markdown.MarkdownTable
import org.lorrevex.markdown.MarkdownText
import org.lorrevex.markdown.MarkdownThematicBreak
import org.lorrevex.markdown.MarkdownUnsupportedBlock

/**
 * Renders [blocks] in [style]; link clicks reach [onLinkClick], and a click on an image opens the
 * image viewer on the document's images, with [imageViewerActions] in its top bar.
 *
 * Given a [deferredLayout], the surface sits in the caller's vertical scroll: blocks far from the
 * viewport are held as placeholders of their measured or estimated height, composed as they near
 * it, and pre-laid out in the background.
 */
@Composable
fun LorrevexMarkdownSurface(
    blocks: List<MarkdownBlock>,
    modifier: Modifier = Modifier,
    style: MarkdownStyle = MarkdownStyle(),
    onLinkClick: ((String) -> Unit)? = null,
    deferredLayout: MarkdownDeferredLayout? = null,
    imageViewerActions: @Composable RowScope.(MarkdownImageBlock) -> Unit = {},
    inlineSlots: MarkdownInlineSlots = DefaultMarkdownInlineSlots,
    mathRuntime: MarkdownMathRuntime = remember { MarkdownMathRuntime() },
) {
    val density = LocalDensity.current
    val viewerState = remember { MarkdownImageViewerState() }
    // The gallery is rebuilt only when blocks changes and keeps document order. The viewer pages
    // through this list.
    val gallery = remember(blocks) { blocks.filterIsInstance<MarkdownImageBlock>() }
    // Both maps are keyed by owner key and start empty again for a new blocks list. In deferred
    // mode the background layout fills them.
    val precomputedLayouts = remember(blocks) { mutableStateMapOf<Any, MarkdownPrecomputedLayout>() }
    val precomputedTableWidths = remember(blocks) { mutableStateMapOf<Any, MarkdownPrecomputedTableWidths>() }
    // NaN means the surface has not been positioned yet, and viewportTopPx then treats the origin
    // as 0. This state is not keyed on blocks, so it outlives document changes.
    val contentOriginInScrollPx = remember { mutableFloatStateOf(Float.NaN) }
    CompositionLocalProvider(
        LocalMarkdownImageViewerState provides viewerState,
        LocalMarkdownImageGallery provides gallery,
        LocalMarkdownPrecomputedTableWidths provides precomputedTableWidths,
    ) {
        BoxWithConstraints(
            modifier
                .fillMaxWidth()
                .onGloballyPositioned { contentOriginInScrollPx.floatValue = it.positionInParent().y },
        ) {
            val fullWidthPx = constraints.maxWidth.toFloat()
            val bodyFontSizePx = with(density) { style.body.fontSize.toPx() }
            // Prose is set no wider than the measure, in cells of the body font size.
            val measurePx = if (style.proseMeasure.enabled) {
                // The full width is converted to a count of body-font cells, resolved against the
                // measure settings, then converted back to px. At 800 px width and a 16 px font
                // that is 50 cells; a resolved 40 cells gives 640 px.
                resolveMarkdownProseMeasureCells(fullWidthPx / bodyFontSizePx, style.proseMeasure) * bodyFontSizePx
            } else {
                fullWidthPx
            }
            val measure = with(density) { measurePx.toDp() }
            // gaps has one entry per block. The first block gets no gap, and every other gap
            // depends on the pair of blocks it separates.
            val gaps = blocks.indices.map { index ->
                if (index == 0) 0.dp else blockGap(style, blocks[index - 1], blocks[index], density)
            }
            // Each slot holds its gap Spacer followed by the block. Measured slot heights
            // therefore include the gap, just as the estimates in DeferredMarkdownBlocks do.
            val content: @Composable (Int) -> Unit = { index ->
                Column {
                    Spacer(Modifier.height(gaps[index]))
                    MarkdownBlockContent(blocks[index], style, measure, onLinkClick, inlineSlots)
                }
            }
            if (deferredLayout == null) {
                // Without a deferred layout, every block is composed on every composition.
                Column(Modifier.fillMaxWidth()) { blocks.indices.forEach { content(it) } }
            } else {
                DeferredMarkdownBlocks(
                    blocks = blocks,
                    style = style,
                    deferredLayout = deferredLayout,
                    gaps = gaps,
                    measurePx = measurePx,
                    fullWidthPx = fullWidthPx,
                    contentOriginInScrollPx = contentOriginInScrollPx,
                    precomputedLayouts = precomputedLayouts,
                    precomputedTableWidths = precomputedTableWidths,
                    inlineSlots = inlineSlots,
                    mathRuntime = mathRuntime,
                    content = content,
                )
            }
        }
        // The host returns at once when no image is open. It sits inside the providers, so the
        // viewer sees the same locals.
        MarkdownImageViewerHost(viewerState, imageViewerActions)
    }
}

@Composable
private fun MarkdownBlockContent(
    block: MarkdownBlock,
    style: MarkdownStyle,
    measure: Dp,
    onLinkClick: ((String) -> Unit)?,
    inlineSlots: MarkdownInlineSlots,
) {
    // Headings and unsupported blocks are capped at the prose measure and selectable under their
    // node key. Tables and images get the full width. MarkdownBlock is sealed, so a new block type
    // needs a branch here and in estimatedBlockHeight.
    when (block) {
        is MarkdownHeading -> MarkdownSelectionScope(markdownSelectionKey(block.metadata.key)) {
            MarkdownTextBlock(
                block.text, style.heading(block.level), style, inlineSlots, onLinkClick, null, Modifier.widthIn(max = measure),
            )
        }
        is MarkdownTable -> DefaultMarkdownTable(block, style, onLinkClick, null, inlineSlots)
        is MarkdownImageBlock -> DefaultMarkdownImageBlock(block, style, onLinkClick, inlineSlots)
        is MarkdownThematicBreak -> HorizontalDivider(Modifier.widthIn(max = measure))
        is MarkdownUnsupportedBlock -> MarkdownSelectionScope(markdownSelectionKey(block.metadata.key)) {
            MarkdownTextBlock(
                MarkdownText(block.fallbackText), style.body, style, inlineSlots, onLinkClick, null, Modifier.widthIn(max = measure),
            )
        }
    }
}

/** Heading gaps where a heading is on either side, else the block spacing, both in body lines. */
private fun blockGap(style: MarkdownStyle, previous: MarkdownBlock, next: MarkdownBlock, density: Density): Dp {
    // A null result means no heading rule applies, and the block spacing is used instead. For
    // example, a 24 sp line and 1.5 lines give 36 sp, which is then converted to dp.
    val lines = style.headingGapBodyLines(previous, next) ?: style.blockSpacingBodyLines
    // If the body line height is unknown, the fixed blockSpacing is used whatever the line count.
    val lineHeight = style.bodyLineHeightSpOrNull() ?: return style.blockSpacing
    return with(density) { (lineHeight * lines).toDp() }
}

/** A first guess at a block's height, gap excluded, until it is pre-laid out or measured. */
private fun estimatedBlockHeight(block: MarkdownBlock, style: MarkdownStyle, density: Density): Dp = with(density) {
    // The same fallback applies here: without a body line height, one "line" equals blockSpacing.
    val bodyLine = style.bodyLineHeightSpOrNull()?.toDp() ?: style.blockSpacing
    // For example, a 3-row table with a 20 dp line and 8 dp padding is estimated at 3 × 36 = 108
    // dp. Captions and wrapped cells are not counted. An image's declared heightPixels is taken as
    // dp; without it the image counts as ten body lines.
    when (block) {
        is MarkdownHeading -> style.heading(block.level).lineHeight.toDp()
        is MarkdownTable -> (style.tableText.lineHeight.toDp() + style.tableCellPadding * 2) * block.rows.size
        is MarkdownImageBlock -> block.heightPixels?.dp ?: (bodyLine * 10)
        is MarkdownThematicBreak -> 1.dp
        is MarkdownUnsupportedBlock -> bodyLine
    }
}

@Composable
private fun DeferredMarkdownBlocks(
    blocks: List<MarkdownBlock>,
    style: MarkdownStyle,
    deferredLayout: MarkdownDeferredLayout,
    gaps: List<Dp>,
    measurePx: Float,
    fullWidthPx: Float,
    contentOriginInScrollPx: MutableFloatState,
    precomputedLayouts: SnapshotStateMap<Any, MarkdownPrecomputedLayout>,
    precomputedTableWidths: SnapshotStateMap<Any, MarkdownPrecomputedTableWidths>,
    inlineSlots: MarkdownInlineSlots,
    mathRuntime: MarkdownMathRuntime,
    content: @Composable (Int) -> Unit,
) {
    val density = LocalDensity.current
    // The lambdas and derived state read the latest deferredLayout without restarting.
    val layout by rememberUpdatedState(deferredLayout)
    // Heights are keyed by both index and node key, so a height is reused only when both still
    // match. The map is reset when blocks changes.
    val measuredHeightsPx = remember(blocks) { mutableStateMapOf<Pair<Int, Any?>, Int>() }
    // A plain map, not snapshot state. It is written in onSizeChanged and read in onPlaced, so
    // updating it never triggers recomposition. It holds every slot's last size, whether
    // placeholder or content.
    val slotHeightsPx = remember(blocks) { HashMap<Int, Int>() }
    val anchor = remember(blocks) { MarkdownScrollAnchor() }
    // This set is cleared whenever blocks, style or widths change, so blocks are pre-laid out
    // again for the new inputs.
    val prelaidOwnerKeys = remember(blocks, style, measurePx, fullWidthPx) { mutableSetOf<Any>() }
    val measurementSession = remember { ParagraphMeasurementSession() }
    val ownerKeys = blocks.map { markdownSelectionKey(it.metadata.key) }
    // Pre-laid-out heights stand in for the guesses once the background worker has them.
    val estimatedHeightsDp = blocks.indices.map { index ->
        val precomputed = precomputedLayouts[ownerKeys[index]]?.takeIf { it.widthPx == measurePx }
        gaps[index].value + (precomputed?.let { with(density) { it.heightPx.toDp().value } }
            ?: estimatedBlockHeight(blocks[index], style, density).value)
    }
    val currentEstimates by rememberUpdatedState(estimatedHeightsDp)
    // The viewport's top edge in px from the surface's top; no origin recorded yet counts as 0.
    fun viewportTopPx() = layout.scrollOffsetPx() - contentOriginInScrollPx.floatValue.let { if (it.isNaN()) 0f else it }
    // The range is recomputed when the scroll offset, origin, measured heights or estimates
    // change. It yields a new value only when the range itself differs, which is what restarts the
    // effect below.
    val window by remember(blocks) {
        derivedStateOf {
            val viewportTop = viewportTopPx()
            // Each block counts as its measured px height converted to dp, or else its estimate.
            // For example, an 800 px viewport with its top at 1000 keeps blocks overlapping 200 to
            // 2600 px.
            deferredMarkdownBlockIndices(
                blocks.indices.map { index ->
                    measuredHeightsPx[index to blocks[index].metadata.key]?.let { with(density) { it.toDp().value } }
                        ?: currentEstimates[index]
                },
                density.density,
                viewportTop,
                viewportTop + layout.viewportHeightPx,
                layout.viewportHeightPx,
            )
        }
    }
    // Blocks stay composed while the window moves, and are let go once it has settled.
    val materializationSettled = remember(blocks) { mutableStateOf(false) }
    val kept = remember(blocks) { mutableStateOf(IntRange.EMPTY) }
    // While unsettled, kept grows to cover each new window. For example, kept 3..8 and window
    // 6..11 give 3..11. Once settled, kept shrinks to the window. A new window cancels the
    // previous run's settleMaterialization.
    LaunchedEffect(window) {
        kept.value = if (materializationSettled.value || kept.value.isEmpty() || window.isEmpty()) {
            window
        } else {
            min(kept.value.first, window.first)..max(kept.value.last, window.last)
        }
        materializationSettled.value = false
        settleMaterialization(materializationSettled)
    }
    // Pre-layout restarts whenever scrolling starts or stops, or any listed input changes. It
    // receives the estimates and layout as they were at launch.
    LaunchedEffect(blocks, style, measurePx, fullWidthPx, layout.viewportHeightPx, layout.scrollInProgress, density) {
        deferredMarkdownBlocksLayout(
            blocks = blocks,
            density = density,
            estimatedHeightsDp = estimatedHeightsDp,
            deferredLayout = layout,
            measuredHeightsPx = measuredHeightsPx,
            contentOriginInScrollPx = contentOriginInScrollPx,
            viewportHeightPx = layout.viewportHeightPx,
            measurementSession = measurementSession,
            scrolling = layout.scrollInProgress,
            defaultMath = false,
            prelaidOwnerKeys = prelaidOwnerKeys,
            style = style,
            inlineSlots = inlineSlots,
            mathRuntime = mathRuntime,
            widthPx = measurePx,
            fullWidthPx = fullWidthPx,
            precomputedLayouts = precomputedLayouts,
            precomputedTableWidths = precomputedTableWidths,
        )
    }
    // Slot heights are summed from the top, with unknown ones counting as 0. The first slot whose
    // bottom passes the viewport top becomes the anchor, and its top is stored relative to the
    // viewport. For example, slots of 100, 200 and 300 with the viewport top at 250 pick index 1
    // with topPx -150. If no slot qualifies, the anchor is left unchanged.
    Column(
        Modifier.fillMaxWidth().onPlaced {
            // The topmost block still in view is the anchor that height changes above must not move.
            val viewportTop = viewportTopPx()
            var top = 0
            val index = blocks.indices.firstOrNull { index ->
                top += slotHeightsPx[index] ?: 0
                top > viewportTop
            } ?: return@onPlaced
            anchor.key = blocks[index].metadata.key
            anchor.topPx = (top - (slotHeightsPx[index] ?: 0) - viewportTop).toInt()
        },
    ) {
        blocks.indices.forEach { index ->
            val block = blocks[index]
            // A requested block is composed whatever its distance from the viewport.
            val requested = ownerKeys[index] in layout.requestedOwnerKeys
            val materialized = requested || index in window || (!materializationSettled.value && index in kept.value)
            Box(
                Modifier.onSizeChanged { size ->
                    val previous = slotHeightsPx.put(index, size.height)
                    // Only composed content records a measured height, so placeholder Spacer sizes
                    // never come back as measurements.
                    if (materialized) measuredHeightsPx[index to block.metadata.key] = size.height
                    // Compensation applies only to a slot above the anchor that resizes after its
                    // first size. For example, a slot growing from 40 to 120 px scrolls by 80. If
                    // the anchor key is missing, the index is -1 and nothing is compensated.
                    val anchorIndex = blocks.indexOfFirst { it.metadata.key == anchor.key }
                    if (previous != null && previous != size.height && index < anchorIndex) {
                        layout.compensateScrollBy(size.height - previous)
                    }
                },
            ) {
                if (materialized) {
                    content(index)
                    // This runs when a requested block enters composition, and again if its owner
                    // key changes.
                    if (requested) LaunchedEffect(ownerKeys[index]) { layout.onMaterializeOwner(ownerKeys[index]) }
                } else {
                    // The estimate already includes the gap, so the Spacer stands in for the whole
                    // slot.
                    val heightPx = measuredHeightsPx[index to block.metadata.key]
                        ?: with(density) { estimatedHeightsDp[index].dp.roundToPx() }
                    Spacer(Modifier.height(with(density) { heightPx.toDp() }))
                }
            }
        }
    }
}
