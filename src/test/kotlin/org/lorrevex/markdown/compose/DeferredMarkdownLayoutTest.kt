/*
 * Compose UI tests for deferred layout. A 400 by 300 dp box holds a vertically scrolling column
 * with LorrevexMarkdownSurface, whose MarkdownDeferredLayout callbacks record materialized owners
 * and scroll compensations. The tests check four things: far blocks stay uncomposed, pre-layout
 * heights and table widths arrive early, a growing block keeps the visible content in place, and
 * requested owners are composed. A second class checks the pure index-window functions on fixed
 * heights.
 */
package org.lorrevex.markdown.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test
import org.lorrevex.compose.createPlatformParagraphMeasurer
import org.lorrevex.markdown.MarkdownBlock
import org.lorrevex.markdown.MarkdownUnsupportedBlock

class DeferredMarkdownLayoutTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Thirty unsupported paragraph blocks whose text is Paragraph 0 to Paragraph 29.
     */
    private val paragraphs = List(30) { MarkdownUnsupportedBlock("paragraph", "Paragraph $it", meta("p$it")) }
    /**
     * A var, so a test can replace it with a state that starts scrolled before setting content.
     */
    private var scroll = ScrollState(0)
    /**
     * Each compensation delta is recorded and also applied to the scroll state, so content below
     * the viewport top stays where it was.
     */
    private val compensations = mutableListOf<Int>()
    /**
     * Snapshot state, so assigning a new set recomposes the surface with the new requested owners.
     */
    private var requested by mutableStateOf(setOf<Any?>())
    /**
     * Collects every owner passed to onMaterializeOwner, which always answers true.
     */
    private val materialized = mutableListOf<Any?>()

    private fun setDocument(blocks: List<MarkdownBlock>) = rule.setContent { Document(blocks) }

    @Composable
    private fun Document(blocks: List<MarkdownBlock>) {
        Box(Modifier.size(400.dp, 300.dp)) {
            Column(Modifier.verticalScroll(scroll)) {
                // scrollOffsetPx is a lambda so the surface reads the current offset each time
                // rather than the value at composition.
                LorrevexMarkdownSurface(
                    blocks,
                    deferredLayout = MarkdownDeferredLayout(
                        viewportHeightPx = 300,
                        scrollInProgress = scroll.isScrollInProgress,
                        scrollOffsetPx = { scroll.value },
                        requestedOwnerKeys = requested,
                        onMaterializeOwner = { materialized += it; true },
                        compensateScrollBy = { compensations += it; scroll.dispatchRawDelta(it.toFloat()) },
                    ),
                )
            }
        }
    }

    @Test
    fun aFarTableIsComposedOnlyNearTheViewportWithItsPrecomputedWidths() {
        val far = table("far", caption = null)
        val long = MarkdownUnsupportedBlock("paragraph", "word ".repeat(200), meta("long"))
        setDocument(paragraphs + far + long)
        rule.onNodeWithText("Paragraph 0").assertExists()
        // The far table is not composed at first, so no node with the text Fruit exists.
        rule.onNodeWithText("Fruit").assertDoesNotExist()
        // Guessed at one line, the far paragraph leaves about 1,070 px to scroll; the pre-layout
        // gives its placeholder its twenty-odd lines before it is ever composed.
        rule.waitUntil(5_000) { scroll.maxValue > 1_300 }
        // Even with its height known, the long paragraph itself is still not composed.
        rule.onNodeWithText("word", substring = true).assertDoesNotExist()
        // The background pre-layout at rest resolves the far table's widths for the full width.
        val expected = precomputeMarkdownBlockEntries(
            far, MarkdownStyle(), DefaultMarkdownInlineSlots, MarkdownMathRuntime(), Density(1f), 400f, 400f,
            createPlatformParagraphMeasurer(),
        ).tableWidths.values.single().resolution
        // Lets the background pre-layout finish before jumping to the bottom.
        rule.waitForIdle()
        rule.runOnIdle { scroll.dispatchRawDelta(scroll.maxValue.toFloat()) }
        // Waits until the scroll sits at its maximum and exactly one Fruit node exists, so the
        // table has been composed.
        rule.waitUntil(5_000) { scroll.value == scroll.maxValue && rule.onAllNodesWithTextCount("Fruit") == 1 }
        val cell = rule.onNodeWithText("Fruit").fetchSemanticsNode().size
        // The composed first cell must equal the precomputed first column width less 16, within 1
        // px, which shows the composed table used the pre-layout result.
        assertEquals(expected.columnWidths[0] - 16f, cell.width.toFloat(), 1f)
        // Once materialization settles, blocks left far behind are placeholders again.
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Paragraph 0").assertDoesNotExist()
    }

    @Test
    fun aBlockGrowingAboveTheViewportLeavesTheTopmostVisibleBlockInPlace() {
        // The image's placeholder is a guess; composed, it is 300 px tall and pushes what follows.
        val picture = image("picture")
        // Starts 1000 px down, so the viewport is below the picture.
        scroll = ScrollState(1000)
        rule.setContent {
            // The picture replaces paragraph 10, and images come through
            // LocalMarkdownImageProvider.
            CompositionLocalProvider(LocalMarkdownImageProvider provides { loaded(it) }) { Document(paragraphs.take(10) + picture + paragraphs.drop(11)) }
        }
        // Paragraph 20 is the reference block; its top in root coordinates must only move by the
        // scroll itself.
        fun top() = rule.onNodeWithText("Paragraph 20").fetchSemanticsNode().boundsInRoot.top
        val before = top()
        // At the starting offset the picture lies outside the composed window.
        rule.onNodeWithTag("picture", useUnmergedTree = true).assertDoesNotExist()
        // Scrolling up 150 px brings the picture into the window, where it composes and grows.
        rule.runOnIdle { scroll.dispatchRawDelta(-150f) }
        rule.onNodeWithTag("picture", useUnmergedTree = true).assertExists()
        // Paragraph 20 moves down by exactly the 150 px scrolled, so the picture's growth was
        // cancelled out by compensation.
        assertEquals(before + 150f, top(), 1f)
        assertEquals(true, compensations.sum() > 0)
    }

    @Test
    fun aRequestedOwnerIsComposedFarFromTheViewportAndReported() {
        setDocument(paragraphs)
        rule.onNodeWithText("Paragraph 29").assertDoesNotExist()
        // Uses the default text role, the same key the pre-layout uses for text blocks.
        val owner = markdownSelectionKey(paragraphs[29].metadata.key)
        requested = setOf(owner)
        // Requesting the owner composes paragraph 29 although it lies far below the viewport.
        rule.onNodeWithText("Paragraph 29").assertExists()
        // The owner is reported exactly once.
        rule.runOnIdle { assertEquals(listOf<Any?>(owner), materialized) }
    }
}

/**
 * Counts every node carrying the text, where onNodeWithText would fail on more than one match.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

class DeferredMarkdownBlockIndicesTest {
    /**
     * Ten blocks whose text is their index.
     */
    private val blocks = List(10) { MarkdownUnsupportedBlock("paragraph", "$it", meta("p$it")) }

    @Test
    fun theWindowReachesOneViewportBeyondEachEdge() {
        // Ten 100 dp blocks at density 2 are 200 px each; the viewport shows 1000 to 1400 px.
        val heights = List(10) { 100f }
        // Blocks span 200i to 200(i+1) px. Widening the 1000 to 1400 px viewport by 400 px on each
        // side gives 600 to 1800, which covers blocks 3 to 8. At the top the window is clipped at
        // 0. Past the 2000 px content end it is empty.
        assertEquals(3..8, deferredMarkdownBlockIndices(heights, 2f, 1000f, 1400f, 400))
        assertEquals(0..1, deferredMarkdownBlockIndices(heights, 2f, 0f, 200f, 200))
        assertEquals(IntRange.EMPTY, deferredMarkdownBlockIndices(heights, 2f, 5000f, 5400f, 400))
    }

    @Test
    fun prelayoutFollowsTheScrollDirectionWithinItsReach() {
        val heights = List(10) { 100 }
        // Scrolling forward yields the blocks after the window, 6 to 8, within reach 250.
        // Scrolling back with reach 200 yields 2 and then 1, nearest first.
        assertEquals(listOf(6, 7, 8), prelayoutMarkdownBlockIndices(blocks, 3..5, true, false, heights, 250))
        assertEquals(listOf(2, 1), prelayoutMarkdownBlockIndices(blocks, 3..5, false, false, heights, 200))
        // Background order puts the scroll direction's side first, nearest first, and then the
        // other side.
        assertEquals(listOf(8, 9, 2, 1, 0), backgroundPrelayoutPriorityIndices(blocks, 3..7, true, false))
        assertEquals(listOf(2, 1, 0, 8, 9), backgroundPrelayoutPriorityIndices(blocks, 3..7, false, false))
    }
}
