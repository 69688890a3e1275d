/*
 * Keeps the image viewer's composable lambdas as single shared instances. They are an empty
 * actions slot, a white back-arrow close icon, and a white index label drawn inside an animated
 * content scope. The icon's description and drawable come from the generated resources, so the
 * description text is localized.
 */
@file:Suppress(
    "ClassName",
    "RedundantVisibilityModifier",
)

package org.lorrevex.markdown.compose

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.lorrevex.markdown.MarkdownImageBlock
import org.lorrevex.markdown.compose.generated.resources.Res
import org.lorrevex.markdown.compose.generated.resources.close_image_viewer
import org.lorrevex.markdown.compose.generated.resources.ic_arrow_back_24dp

internal object ComposableSingletonsMarkdownImageViewerKt {
    /**
     * Draws nothing, so the action row stays empty.
     */
    internal val noImageViewerActions: @Composable RowScope.(MarkdownImageBlock) -> Unit = { }

    internal val closeImageViewerIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(resource = Res.drawable.ic_arrow_back_24dp),
            contentDescription = stringResource(resource = Res.string.close_image_viewer),
            tint = Color.White,
        )
    }

    /**
     * Shows the target index unchanged, with no offset added, so an index of 2 reads "2".
     */
    internal val imageIndexText: @Composable AnimatedContentScope.(Int) -> Unit = { targetIndex ->
        Text(
            text = targetIndex.toString(),
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
