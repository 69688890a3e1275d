// Stand-in for the maker's math renderer (org.lorrevex.math.font.skia), which no registry
// serves: only the members this project calls.
package org.lorrevex.math.font.skia

import org.jetbrains.skia.Path
import org.lorrevex.math.core.MathFontWeight

/** A font face whose glyph outlines the math renderer replays. */
interface SkiaReplayFace {
    val faceId: String
    val resolvedWeight: MathFontWeight

    fun glyphPath(glyphId: Short, fontSizePx: Float): Path?

    fun canReplayGlyph(glyphId: Short): Boolean
}
