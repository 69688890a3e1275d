// Stand-in for the maker's paragraph layout library (org.lorrevex.core), which no registry
// serves: only the members this project calls.
package org.lorrevex.core

enum class LastLineAlignment { Start }

data class LineLengthGrid(val enabled: Boolean = true)

data class ParagraphStyle(
    val lastLineAlignment: LastLineAlignment = LastLineAlignment.Start,
    val lineOverrideToleranceIc: Ic = 0.ic,
    val lineLengthGrid: LineLengthGrid = LineLengthGrid(),
)

data class LayoutConstraints(val maxWidth: Float)

/** Text style in layout units: [fontSize] is in px. */
data class TextStyle(
    val fontSize: Float,
    val fontWeight: Int,
    val italic: Boolean,
    val fontFamily: String?,
)

/** One laid-out line: its start indent, the width of its ink and the advance of a trailing hyphen. */
data class MeasuredLine(
    val indent: Float,
    val visualWidth: Float,
    val hyphenAdvance: Float,
)

class MeasuredParagraph(val lines: List<MeasuredLine>)
