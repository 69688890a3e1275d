/*
 * Checks that the math replay face built on Skia's default typeface replays a real glyph's outline
 * and refuses glyph ids it cannot draw.
 */
package org.lorrevex.markdown.compose

import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.junit.Test
import org.lorrevex.math.core.MathFontWeight

class LorrevexSkiaMathReplayFaceTest {
    /**
     * An empty family name asks the default font manager for its fallback typeface, and the `!!`
     * fails setup if it has none.
     */
    private val typeface = FontMgr.default.legacyMakeTypeface("", FontStyle.NORMAL)!!
    private val face = LorrevexSkiaMathReplayFace("default", typeface, MathFontWeight.Regular)

    @Test
    fun replaysRealGlyphsAndRefusesNotdefAndIdsPastTheTypeface() {
        val glyph = Font(typeface, 16f).use { it.getStringGlyphs("x").single() }
        assertTrue(face.canReplayGlyph(glyph))
        assertNotNull(face.glyphPath(glyph, 16f))
        // Glyph 0 is the font's notdef glyph.
        assertFalse(face.canReplayGlyph(0))
        // glyphsCount is one past the last valid id.
        assertFalse(face.canReplayGlyph(typeface.glyphsCount.toShort()))
        // Ids above 32767 arrive as negative shorts and are read unsigned, past any typical font.
        assertFalse(face.canReplayGlyph((-1).toShort()))
    }
}
