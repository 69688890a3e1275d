package org.lorrevex.markdown.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

/** This desktop build has a pointer and keys: arrow buttons page, a tap outside the image closes. */
internal const val markdownImageViewerHasDesktopNavigation = true

/** A desktop window has no system bars to hide along with the viewer's chrome. */
@Composable
internal fun MarkdownImageViewerSystemBarsEffect(controlsVisible: Boolean) = Unit

internal fun Modifier.markdownClickablePointer(enabled: Boolean = true): Modifier =
    if (enabled) pointerHoverIcon(PointerIcon.Hand) else this
