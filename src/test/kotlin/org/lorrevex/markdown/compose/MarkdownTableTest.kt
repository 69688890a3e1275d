/*
 * Tests table rendering, the reuse of precomputed column widths, and width resolution at density
 * 1. At that density a column's padding is 16 px and the table text 14 px.
 * resolveMarkdownTableWidthResolution measures cells with the platform measurer.
 * resolveMarkdownTableWidths is checked with fixed preferred and minimum widths to show the fit,
 * shrink and overflow cases.
 */
package org.lorrevex.markdown.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test
import org.lorrevex.compose.createPlatformParagraphMeasurer
import org.lorrevex.markdown.MarkdownNodeKey
import org.lorrevex.markdown.MarkdownTable
import org.lorrevex.markdown.MarkdownTableAlignment
import org.lorrevex.markdown.MarkdownTableCell
import org.lorrevex.markdown.MarkdownTableRow
import org.lorrevex.markdown.MarkdownText

class MarkdownTableTest {
    @get:Rule
    val rule = createComposeRule()

    private val style = MarkdownStyle()

    @Test
    fun rendersHeaderCellsCaptionAndCellLinks() {
        val clicks = mutableListOf<String>()
        // The table's caption "Prices" renders as text, and the body cell "Apple" carries the
        // link.
        rule.setContent { DefaultMarkdownTable(table("t"), style, onLinkClick = { clicks += it }) }
        rule.onNodeWithText("Fruit").assertExists()
        rule.onNodeWithText("Price").assertExists()
        rule.onNodeWithText("3").assertExists()
        rule.onNodeWithText("Prices").assertExists()
        rule.onNodeWithText("Apple").performClick()
        assertEquals(listOf("https://example.org/apple"), clicks)
    }

    @Test
    fun reusesPrecomputedWidthsOnlyWhenResolvedForTheSameWidth() {
        // The widths are keyed by the table node's selection key under "widths" and record the 400
        // they were resolved for.
        val widths = mapOf<Any, MarkdownPrecomputedTableWidths>(
            MarkdownNodeKey("t").markdownSelectionKey("widths") to
                MarkdownPrecomputedTableWidths(400f, MarkdownTableWidthResolution(listOf(300f, 100f), 400f)),
        )
        var width by mutableStateOf(400.dp)
        rule.setContent {
            CompositionLocalProvider(LocalMarkdownPrecomputedTableWidths provides widths) {
                Box(Modifier.width(width)) { DefaultMarkdownTable(table("t", caption = null), style) }
            }
        }
        fun fruitWidth() = rule.onNodeWithText("Fruit").fetchSemanticsNode().boundsInRoot.width
        // At width 400 the stored 300 px first column is used, so the text inside is 300 − 16 px
        // of padding.
        assertEquals(300f - 16f, fruitWidth())
        // At 420 the stored entry no longer matches, so the widths are measured again and the
        // first column falls under 100.
        width = 420.dp
        rule.waitForIdle()
        assertTrue(fruitWidth() < 100f)
    }

    // At density 1 the padding is 16 px a column and the table text 14 px.
    private fun resolve(availableWidthPx: Float, vararg cells: String) = resolveMarkdownTableWidthResolution(
        block = MarkdownTable(
            listOf(MarkdownTableRow(cells.mapIndexed { i, text -> MarkdownTableCell(MarkdownText(text), false, MarkdownTableAlignment.Start, meta("c$i")) })),
            List(cells.size + 1) { MarkdownTableAlignment.Unspecified },
            null,
            meta("t"),
        ),
        style = style,
        density = Density(1f),
        measurer = createPlatformParagraphMeasurer(),
        columnCount = cells.size + 1,
        availableWidthPx = availableWidthPx,
    )

    @Test
    fun unboundedWidthTakesPreferredWidthsCappedPerColumnAndAnEmptyColumnKeepsItsPadding() {
        val long = "a cell whose sentence runs far wider than any single column may grow"
        // The long cell is capped at 280, while "3" stays narrow.
        val resolution = resolve(Float.POSITIVE_INFINITY, long, "3")
        assertEquals(280f, resolution.columnWidths[0])
        assertTrue(resolution.columnWidths[1] < 40f)
        // The empty column still takes its 16 px padding, and the table width is the sum of its
        // columns.
        assertEquals(16f, resolution.columnWidths[2])
        assertEquals(resolution.columnWidths.sum(), resolution.tableWidth)
    }

    @Test
    fun aNarrowSpaceBreaksCellsAtTheirWordsAndScrollsPastIt() {
        val wide = resolve(Float.POSITIVE_INFINITY, "extraordinarily long words")
        // At 60 px the text wraps between its words, narrowing the column.
        val narrow = resolve(60f, "extraordinarily long words")
        // The widest word stays whole, so the table is wider than the space and scrolls.
        assertTrue(narrow.tableWidth > 60f)
        assertTrue(narrow.columnWidths[0] < wide.columnWidths[0])
    }

    @Test
    fun widthsFitShrinkTowardTheMinimumsOrOverflow() {
        // The preferred widths sum to 150, which fits the 300 available, so they are used as they
        // are.
        assertEquals(
            MarkdownTableWidthResolution(listOf(100f, 50f), 150f),
            resolveMarkdownTableWidths(listOf(100f, 50f), listOf(40f, 40f), 300f, 10f, 500f, 16f),
        )
        // 300 preferred against 200 available must lose 100 from 200 of slack above the minimums,
        // half of each column's slack. That gives 200 − 75 = 125 and 100 − 25 = 75.
        assertEquals(
            MarkdownTableWidthResolution(listOf(125f, 75f), 200f),
            resolveMarkdownTableWidths(listOf(200f, 100f), listOf(50f, 50f), 200f, 10f, 500f, 16f),
        )
        // The minimums sum to 140, above the 100 available, so they are kept and the table
        // overflows.
        assertEquals(
            MarkdownTableWidthResolution(listOf(80f, 60f), 140f),
            resolveMarkdownTableWidths(listOf(200f, 100f), listOf(80f, 60f), 100f, 10f, 500f, 16f),
        )
        // The prose measure caps a preferred width, but not below the column's minimum.
        assertEquals(
            MarkdownTableWidthResolution(listOf(150f, 200f), 350f),
            resolveMarkdownTableWidths(listOf(400f, 300f), listOf(40f, 200f), 1000f, 10f, 150f, 16f),
        )
    }
}
