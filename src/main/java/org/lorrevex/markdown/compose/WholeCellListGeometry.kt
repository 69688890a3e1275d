/*
 * Pairs the pixel widths of a list cell's marker region and its content.
 */
package org.lorrevex.markdown.compose

internal data class WholeCellListGeometry(
    val markerRegionWidthPx: Int,
    val contentWidthPx: Int,
)
