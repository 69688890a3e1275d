/*
 * Pairs resolved per-column widths with the table's overall width.
 */
package org.lorrevex.markdown.compose

data class MarkdownTableWidthResolution(
    val columnWidths: List<Float>,
    val tableWidth: Float,
)
