/*
 * Checks MarkdownStyle's derived sizes with the default style's 16 sp body. It covers spacing
 * scaled by a factor, reading scale, heading sizes from scale or em, heading gaps, and the quote,
 * footnote and body line heights. It also covers the prose measure and a link click through
 * MarkdownTextBlock.
 */
package org.lorrevex.markdown.compose

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.Rule
import org.junit.Test
import org.lorrevex.core.ic
import org.lorrevex.markdown.MarkdownHeading
import org.lorrevex.markdown.MarkdownText
import org.lorrevex.markdown.MarkdownThematicBreak

class MarkdownStyleTest {
    @get:Rule
    val rule = createComposeRule()

    private val style = MarkdownStyle()

    @Test
    fun blockSpacingScaleScalesEveryGapAndRejectsNegativeScales() {
        // Doubling turns 16 dp into 32, 0.75 body lines into 1.5, the level-1 heading spacing of 1
        // and 0.5 into 2 and 1, and the gap between headings from 1 into 2.
        val scaled = style.withBlockSpacingScale(2f)
        assertEquals(32.dp, scaled.blockSpacing)
        assertEquals(1.5f, scaled.blockSpacingBodyLines)
        assertEquals(MarkdownHeadingLevelSpacing(2f, 1f), scaled.headingSpacing.level1)
        assertEquals(2f, scaled.headingSpacing.betweenBodyLines)
        // Negative and NaN scales are rejected.
        assertFailsWith<IllegalArgumentException> { style.withBlockSpacingScale(-1f) }
        assertFailsWith<IllegalArgumentException> { style.withBlockSpacingScale(Float.NaN) }
    }

    @Test
    fun readingScaleDerivesLineHeightFromTheResizedSizeAndNeedsSp() {
        // 16 sp × 1.125 is 18 sp, and the line height is taken from that new size: 18 × 1.5 = 27
        // sp.
        val scaled = TextStyle(fontSize = 16.sp).withMarkdownReadingScale(1.125f, 1.5f)
        assertEquals(18.sp, scaled.fontSize)
        assertEquals(27.sp, scaled.lineHeight)
        // Em font sizes have no absolute value to scale, and a zero size scale is rejected.
        assertFailsWith<IllegalArgumentException> { TextStyle(fontSize = 1.em).withMarkdownReadingScale(1f, 1f) }
        assertFailsWith<IllegalArgumentException> { TextStyle(fontSize = 16.sp).withMarkdownReadingScale(0f, 1f) }
    }

    @Test
    fun headingsScaleFromTheBodyResolveEmAndFallBackToLevelSix() {
        // Scale 1.5 on the 16 sp body gives 24 sp, and a line height of 24 × 1.5 = 36 sp.
        assertEquals(24.sp, style.copy(headingScales = MarkdownHeadingScales(level1 = MarkdownHeadingScale(1.5f, 1.5f))).heading(1).fontSize)
        assertEquals(36.sp, style.copy(headingScales = MarkdownHeadingScales(level1 = MarkdownHeadingScale(1.5f, 1.5f))).heading(1).lineHeight)
        // Em sizes are taken against the body size, em line heights against the heading's own.
        val em = style.copy(heading2 = TextStyle(fontSize = 1.25.em, lineHeight = 2.em)).heading(2)
        // 1.25 em of the 16 sp body is 20 sp, and 2 em of that 20 sp is 40 sp.
        assertEquals(20.sp, em.fontSize)
        assertEquals(40.sp, em.lineHeight)
        // Levels outside 1 to 6 use level 6, at 14 sp.
        assertEquals(14.sp, style.heading(0).fontSize)
        assertEquals(14.sp, style.heading(9).fontSize)
        // With an em body there is no base size to resolve the heading from.
        assertFailsWith<IllegalArgumentException> { style.copy(body = TextStyle(fontSize = 1.em)).heading(1) }
    }

    @Test
    fun headingGapsDependOnWhichSideHasAHeading() {
        val h1 = MarkdownHeading(1, MarkdownText("A"), meta("a"))
        val h3 = MarkdownHeading(3, MarkdownText("B"), meta("b"))
        val rule = MarkdownThematicBreak(meta("r"))
        // Headings on both sides use the between-headings gap of one body line. A heading on one
        // side uses 0.5, and with no heading on either side the result is null.
        assertEquals(1f, style.headingGapBodyLines(h1, h3))
        assertEquals(0.5f, style.headingGapBodyLines(rule, h3))
        assertEquals(0.5f, style.headingGapBodyLines(h1, rule))
        assertNull(style.headingGapBodyLines(rule, rule))
        // A negative gap is rejected when the spacing is built.
        assertFailsWith<IllegalArgumentException> { MarkdownHeadingSpacing(betweenBodyLines = -1f) }
    }

    @Test
    fun quoteFootnoteAndBodyLineHeightsFollowTheirSizes() {
        val emBody = style.copy(body = TextStyle(fontSize = 16.sp, lineHeight = 1.5.em))
        // A 14 sp quote under a 1.5 em body line height gets 14 × 1.5 = 21 sp.
        assertEquals(21.sp, emBody.copy(quoteText = TextStyle(fontSize = 14.sp)).quoteContentStyle().body.lineHeight)
        // The default footnote is 14 sp with a 21 sp line. An explicit sp line height stays as
        // given, and an em body line height passes through as em.
        assertEquals(21.sp, style.footnoteContentTextStyle().lineHeight)
        assertEquals(18.sp, style.copy(footnote = TextStyle(lineHeight = 18.sp)).footnoteContentTextStyle().lineHeight)
        assertEquals(14.sp, style.footnoteContentTextStyle().fontSize)
        assertEquals(1.5.em, emBody.footnoteContentTextStyle().lineHeight)
        // 16 sp × 1.5 em is 24 sp. An em body size yields null.
        assertEquals(24.sp, emBody.bodyLineHeightSpOrNull())
        assertNull(style.copy(body = TextStyle(fontSize = 1.em)).bodyLineHeightSpOrNull())
    }

    @Test
    fun proseMeasureGrowsPerDoublingUpToItsCap() {
        val policy = MarkdownProseMeasure()
        // 20 cells stays 20, 64 resolves to 40 and 1000 stops at the 48 cap. A negative width is
        // rejected.
        assertEquals(20f, resolveMarkdownProseMeasureCells(20f, policy))
        assertEquals(40f, resolveMarkdownProseMeasureCells(64f, policy))
        assertEquals(48f, resolveMarkdownProseMeasureCells(1000f, policy))
        assertFailsWith<IllegalArgumentException> { resolveMarkdownProseMeasureCells(-1f, policy) }
        // A fluid start past the maximum is rejected.
        assertFailsWith<IllegalArgumentException> { MarkdownProseMeasure(fluidStart = 32.ic, maximum = 16.ic) }
    }

    @Test
    fun aLinkInATextBlockReachesOnLinkClick() {
        val clicks = mutableListOf<String>()
        rule.setContent {
            // The whole of "Read more" is one link span, so a click on the text reports its
            // destination.
            MarkdownTextBlock(linkText("Read more", "https://example.org/more"), style.body, style, null, { clicks += it }, null)
        }
        rule.onNodeWithText("Read more").performClick()
        assertEquals(listOf("https://example.org/more"), clicks)
    }
}
