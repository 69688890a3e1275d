// Stand-in for the maker's Compose bridge library (org.lorrevex.compose), which no registry
// serves: only the members this project calls. It measures with Skia fonts and breaks lines
// greedily at the opportunities java.text.BreakIterator finds (after spaces, between CJK
// characters) and at hard line breaks; it does no hyphenation or justification.
package org.lorrevex.compose

import java.text.BreakIterator
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Typeface
import org.lorrevex.core.LayoutConstraints
import org.lorrevex.core.MeasuredLine
import org.lorrevex.core.MeasuredParagraph
import org.lorrevex.core.ParagraphStyle
import org.lorrevex.core.TextStyle

interface ParagraphMeasurer {
    fun measure(
        text: String,
        constraints: LayoutConstraints,
        style: TextStyle,
        paragraphStyle: ParagraphStyle,
    ): MeasuredParagraph
}

/** Typefaces shared by the measurers of one session, so each style is matched once. */
class ParagraphMeasurementSession {
    private val typefaces = java.util.concurrent.ConcurrentHashMap<Triple<String?, Int, Boolean>, Typeface>()

    internal fun typeface(style: TextStyle): Typeface =
        typefaces.getOrPut(Triple(style.fontFamily, style.fontWeight, style.italic)) {
            val fontStyle = when {
                style.fontWeight >= 600 -> if (style.italic) FontStyle.BOLD_ITALIC else FontStyle.BOLD
                else -> if (style.italic) FontStyle.ITALIC else FontStyle.NORMAL
            }
            checkNotNull(FontMgr.default.legacyMakeTypeface(style.fontFamily ?: "", fontStyle))
        }
}

fun createPlatformParagraphMeasurer(
    measurementSession: ParagraphMeasurementSession = ParagraphMeasurementSession(),
): ParagraphMeasurer = SkiaParagraphMeasurer(measurementSession)

private class SkiaParagraphMeasurer(private val session: ParagraphMeasurementSession) : ParagraphMeasurer {
    override fun measure(
        text: String,
        constraints: LayoutConstraints,
        style: TextStyle,
        paragraphStyle: ParagraphStyle,
    ): MeasuredParagraph = Font(session.typeface(style), style.fontSize).use { font ->
        MeasuredParagraph(text.split('\n').flatMap { breakLines(it, constraints.maxWidth, font) })
    }

    private fun breakLines(text: String, maxWidth: Float, font: Font): List<MeasuredLine> {
        val lines = mutableListOf<MeasuredLine>()
        val breaks = BreakIterator.getLineInstance().apply { setText(text) }
        var lineStart = 0
        var lineEnd = 0
        var start = breaks.first()
        var end = breaks.next()
        while (end != BreakIterator.DONE) {
            // A piece ends at a break opportunity; trailing spaces hang past the line's ink.
            if (lineEnd > lineStart && font.measureTextWidth(text.substring(lineStart, end).trimEnd()) > maxWidth) {
                lines += line(text.substring(lineStart, lineEnd), font)
                lineStart = start
            }
            lineEnd = end
            start = end
            end = breaks.next()
        }
        lines += line(text.substring(lineStart, lineEnd), font)
        return lines
    }

    private fun line(text: String, font: Font) = MeasuredLine(0f, font.measureTextWidth(text.trimEnd()), 0f)
}
