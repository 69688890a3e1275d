package org.lorrevex.markdown.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import org.lorrevex.markdown.MarkdownImageBlock

/** The image the viewer shows and the gallery it pages through; null while it is closed. */
internal class MarkdownImageViewerState {
    var opened: Pair<MarkdownImageBlock, List<MarkdownImageBlock>>? by mutableStateOf(null)
}

internal val LocalMarkdownImageViewerState = staticCompositionLocalOf<MarkdownImageViewerState?> { null }

/** The image blocks of the document being rendered, in order. */
internal val LocalMarkdownImageGallery = staticCompositionLocalOf<List<MarkdownImageBlock>> { emptyList() }

@Composable
internal fun currentMarkdownImageViewerState(): MarkdownImageViewerState? = LocalMarkdownImageViewerState.current

@Composable
internal fun currentMarkdownImageGallery(): List<MarkdownImageBlock> = LocalMarkdownImageGallery.current

/** A click opens the viewer on [block] within [gallery]; without a viewer it does nothing. */
internal fun Modifier.openMarkdownImageOnClick(
    viewerState: MarkdownImageViewerState?,
    block: MarkdownImageBlock,
    gallery: List<MarkdownImageBlock>,
): Modifier = if (viewerState == null) {
    this
} else {
    markdownClickablePointer().clickable { viewerState.opened = block to gallery }
}

private val windowOrigin = object : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset.Zero
}

/**
 * Shows the viewer over the whole window for the opened image; its images come from
 * [LocalMarkdownImageProvider], and one that has none shows the viewer's error text.
 */
@Composable
internal fun MarkdownImageViewerHost(
    state: MarkdownImageViewerState,
    actions: @Composable RowScope.(MarkdownImageBlock) -> Unit = {},
) {
    val (image, gallery) = state.opened ?: return
    Popup(
        popupPositionProvider = windowOrigin,
        onDismissRequest = { state.opened = null },
        properties = PopupProperties(focusable = true),
    ) {
        MarkdownImageViewer(
            image = image,
            imageProvider = { block ->
                markdownImageContent(block) ?: MarkdownImageContent(null, MarkdownImageLoadState.Error) {}
            },
            onDismiss = { state.opened = null },
            modifier = Modifier.fillMaxSize(),
            actions = actions,
            images = gallery,
        )
    }
}
