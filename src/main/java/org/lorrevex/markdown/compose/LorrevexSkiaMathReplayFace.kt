/*
 * Adapts a Skia typeface for math glyph replay. It builds subpixel fonts at a given size, takes
 * glyph outlines from them and checks glyph ids against the typeface.
 */
package org.lorrevex.markdown.compose

import org.jetbrains.skia.Font
import org.jetbrains.skia.Path
import org.jetbrains.skia.Typeface
import org.lorrevex.math.core.MathFontWeight
import org.lorrevex.math.font.skia.SkiaReplayFace

internal class LorrevexSkiaMathReplayFace(
    override val faceId: String,
    private val typeface: Typeface,
    override val resolvedWeight: MathFontWeight,
) : SkiaReplayFace {
    fun font(fontSizePx: Float): Font {
        val font = Font(typeface, fontSizePx)
        font.isSubpixel = true
        return font
    }

    /**
     * A new font is built on each call, and use closes it once the path has been read.
     */
    override fun glyphPath(glyphId: Short, fontSizePx: Float): Path? =
        font(fontSizePx).use { it.getPath(glyphId) }

    override fun canReplayGlyph(glyphId: Short): Boolean {
        // Masking reads the Short as unsigned, so 0x8000 becomes 32768 instead of a negative id.
        val id = glyphId.toInt() and 0xFFFF
        return id != 0 && id < typeface.glyphsCount
    }
}
