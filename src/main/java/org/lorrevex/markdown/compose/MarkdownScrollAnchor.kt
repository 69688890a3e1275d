package org.lorrevex.markdown.compose

/**
 * Tracks the topmost visible block in a viewport by its key and its
 * pixel offset within the viewport.
 */
internal class MarkdownScrollAnchor {
    var key: Any? = null
    var topPx: Int = 0
    /**
     * Initially the previous range is taken to start at index 0, moving forward.
     */
    var prevRangeFirst: Int = 0
    var prevForward: Boolean = true
}
