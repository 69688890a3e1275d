/*
 * A measure policy for the viewer image: the child gets the layout's base size, and the layout
 * fills the incoming maximum constraints.
 */
package org.lorrevex.markdown.compose

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal class MarkdownImageViewerImageMeasurePolicy(
    private val imageLayout: MarkdownImageViewerLayout
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Sizes are truncated to whole pixels and kept at least 1, so a 0.6-pixel width measures
        // as 1.
        val imageWidth = imageLayout.baseSize.width.toInt().coerceAtLeast(1)
        val imageHeight = imageLayout.baseSize.height.toInt().coerceAtLeast(1)
        // single() throws unless there is exactly one child.
        val placeable = measurables.single().measure(Constraints.fixed(imageWidth, imageHeight))
        return layout(constraints.maxWidth, constraints.maxHeight) {
            placeable.place(0, 0)
        }
    }
}
