/*
 * Renders one document that mixes a heading, a table, a rule, an unsupported math block and two
 * images through LorrevexMarkdownSurface, then checks the result from the reader's side. An image
 * provider passed through a composition local decides which images load. A missing image shows its
 * description as a link, and a loaded one opens the image viewer paged over the document's images.
 */
package org.lorrevex.markdown.compose

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.test.assertEquals
import org.junit.Rule
import org.junit.Test
import org.lorrevex.markdown.MarkdownHeading
import org.lorrevex.markdown.MarkdownText
import org.lorrevex.markdown.MarkdownThematicBreak
import org.lorrevex.markdown.MarkdownUnsupportedBlock

class LorrevexMarkdownSurfaceTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun rendersEveryBlockAndOpensTheViewerOnTheDocumentsImages() {
        val shown = image("shown")
        val missing = image("missing", "Missing picture")
        val clicks = mutableListOf<String>()
        rule.setContent {
            CompositionLocalProvider(
                LocalMarkdownImageProvider provides { block -> if (block == shown) loaded(block) else null },
            ) {
                LorrevexMarkdownSurface(
                    blocks = listOf(
                        MarkdownHeading(1, MarkdownText("Title"), meta("h")),
                        table("t"),
                        MarkdownThematicBreak(meta("hr")),
                        MarkdownUnsupportedBlock("math", "x^2", meta("u")),
                        shown,
                        missing,
                    ),
                    onLinkClick = { clicks += it },
                )
            }
        }
        rule.onNodeWithText("Title").assertExists()
        rule.onNodeWithText("Prices").assertExists()
        rule.onNodeWithText("x^2").assertExists()
        // With no content, the missing image shows its description, and a click reports its
        // destination through onLinkClick.
        rule.onNodeWithText("Missing picture").performClick()
        assertEquals(listOf(missing.destination), clicks)

        // The tag comes from `loaded`, which tags the image box with the block's key; the unmerged
        // tree is needed to reach it.
        rule.onNodeWithTag("shown", useUnmergedTree = true).performClick()
        // The counter reads page 1 of 2 because the surface passes the viewer the document's two
        // image blocks as its gallery.
        rule.onNodeWithText(" / 2").assertExists()
        rule.onNodeWithText("1").assertExists()
    }
}
