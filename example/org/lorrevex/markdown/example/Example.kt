/*
 * A desktop example that opens one window and renders a fixed markdown document built from the
 * command-line arguments. main puts an image loader into LocalMarkdownImageProvider, and the
 * surface then calls it for each image block it shows. Document places LorrevexMarkdownSurface
 * inside a vertical scroll and gives it a MarkdownDeferredLayout built from that scroll state and
 * the viewport height. This lets blocks far off screen stand as placeholders. loadImage reads and
 * decodes a file off the main thread and reports Loading, Error or Success. document lists one
 * block of each kind, then one image block per argument.
 */
package org.lorrevex.markdown.example

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage
import org.lorrevex.markdown.MarkdownBlock
import org.lorrevex.markdown.MarkdownHeading
import org.lorrevex.markdown.MarkdownImageBlock
import org.lorrevex.markdown.MarkdownNodeKey
import org.lorrevex.markdown.MarkdownNodeMetadata
import org.lorrevex.markdown.MarkdownTable
import org.lorrevex.markdown.MarkdownTableAlignment
import org.lorrevex.markdown.MarkdownTableCell
import org.lorrevex.markdown.MarkdownTableRow
import org.lorrevex.markdown.MarkdownText
import org.lorrevex.markdown.MarkdownThematicBreak
import org.lorrevex.markdown.MarkdownUnsupportedBlock
import org.lorrevex.markdown.compose.LocalMarkdownImageProvider
import org.lorrevex.markdown.compose.LorrevexMarkdownSurface
import org.lorrevex.markdown.compose.MarkdownDeferredLayout
import org.lorrevex.markdown.compose.MarkdownImageContent
import org.lorrevex.markdown.compose.MarkdownImageLoadState

/** Opens a window with a document that shows every block type, its images the files named. */
fun main(args: Array<String>) = application {
    Window(onCloseRequest = ::exitApplication, title = "Lorrevex markdown example") {
        MaterialTheme {
            Surface {
                // Every image block the surface asks about goes through loadImage, with the
                // block's destination used as a file path.
                CompositionLocalProvider(LocalMarkdownImageProvider provides { block -> loadImage(block) }) {
                    // Each argument is taken as an image file path. A relative path resolves
                    // against the process's working directory.
                    Document(document(args.toList()))
                }
            }
        }
    }
}

@Composable
private fun Document(blocks: List<MarkdownBlock>) = BoxWithConstraints(Modifier.fillMaxSize()) {
    val scroll = rememberScrollState()
    // The box's maximum height in px stands for the viewport height. The deferred layout treats
    // blocks within one such height above or below the view as near.
    val viewportHeightPx = constraints.maxHeight
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(24.dp)) {
        // scrollOffsetPx is a lambda, so the surface reads scroll.value when it needs it rather
        // than once at composition. requestedOwnerKeys is empty, so only scroll position decides
        // which blocks are composed. compensateScrollBy moves the scroll by raw px when a block
        // above the anchored one changes height, so the visible text stays in place.
        LorrevexMarkdownSurface(
            blocks = blocks,
            onLinkClick = { println("Link: $it") },
            deferredLayout = MarkdownDeferredLayout(
                viewportHeightPx = viewportHeightPx,
                scrollInProgress = scroll.isScrollInProgress,
                scrollOffsetPx = { scroll.value },
                requestedOwnerKeys = emptySet(),
                onMaterializeOwner = { true },
                compensateScrollBy = { scroll.dispatchRawDelta(it.toFloat()) },
            ),
        )
    }
}

/** Reads the image file on a background thread: loading until then, an error if unreadable. */
@Composable
private fun loadImage(block: MarkdownImageBlock): MarkdownImageContent {
    // The state starts as null, meaning still loading, and restarts from null whenever the
    // destination changes. It ends as a Result so that a read or decode failure becomes a value,
    // not a crash.
    val bitmap by produceState<Result<ImageBitmap>?>(null, block.destination) {
        value = withContext(Dispatchers.IO) {
            // readBytes throws when the file is missing, and makeFromEncoded can throw on bytes it
            // cannot decode. runCatching turns either case into a failure, which is then shown as
            // Error.
            runCatching { SkiaImage.makeFromEncoded(File(block.destination).readBytes()).toComposeImageBitmap() }
        }
    }
    // A null state means loading. A failed Result leaves loaded as null and maps to Error. Only a
    // decoded bitmap carries its pixel size, and that size is reported with Success.
    val loaded = bitmap?.getOrNull()
    return when {
        bitmap == null -> MarkdownImageContent(null, MarkdownImageLoadState.Loading) {}
        loaded == null -> MarkdownImageContent(null, MarkdownImageLoadState.Error) {}
        else -> MarkdownImageContent(IntSize(loaded.width, loaded.height), MarkdownImageLoadState.Success) {
            // it is the modifier that the surface supplies for the image. ContentScale.Fit keeps
            // the whole bitmap visible inside that area.
            Image(loaded, block.description, it, contentScale = ContentScale.Fit)
        }
    }
}

/**
 * Each block's metadata is just a key built from the given string, so keys must be unique for the
 * document.
 */
private fun meta(key: String) = MarkdownNodeMetadata(MarkdownNodeKey(key))

private fun cell(key: String, text: String, header: Boolean, alignment: MarkdownTableAlignment) =
    MarkdownTableCell(MarkdownText(text), header, alignment, meta(key))

private fun document(imageFiles: List<String>): List<MarkdownBlock> {
    // missing-image.png is always appended, so the document shows a failing image unless a file of
    // that name exists. For args ["a.png"] the result is image-0 captioned "Figure 1: a.png" and
    // image-1 captioned "Figure 2: missing-image.png".
    val images = (imageFiles + "missing-image.png").mapIndexed { index, path ->
        MarkdownImageBlock(
            description = File(path).name,
            destination = path,
            title = null,
            caption = MarkdownText("Figure ${index + 1}: ${File(path).name}"),
            widthPixels = null,
            heightPixels = null,
            metadata = meta("image-$index"),
        )
    }
    // Row 0 is the header row, column 1 is end-aligned, and keys follow cell-row-column. For
    // example, "18" becomes cell-2-1: not a header, aligned to End.
    val rows = listOf(
        listOf("Fruit", "Price", "Notes"),
        listOf("Apple", "3", "Crisp"),
        listOf("Durian", "18", "A cell whose text runs far longer than its column allows, so it wraps"),
    ).mapIndexed { row, texts ->
        MarkdownTableRow(
            texts.mapIndexed { column, text ->
                val alignment = if (column == 1) MarkdownTableAlignment.End else MarkdownTableAlignment.Start
                cell("cell-$row-$column", text, row == 0, alignment)
            },
        )
    }
    // Both paragraphs are MarkdownUnsupportedBlock, so the surface shows their fallback text as
    // plain body text. The image blocks come last.
    return listOf(
        MarkdownHeading(1, MarkdownText("Lorrevex markdown"), meta("title")),
        MarkdownUnsupportedBlock("paragraph", "Scroll down; click an image to open the viewer.", meta("intro")),
        MarkdownHeading(2, MarkdownText("A table"), meta("table-heading")),
        MarkdownTable(
            rows = rows,
            columnAlignments = listOf(MarkdownTableAlignment.Start, MarkdownTableAlignment.End, MarkdownTableAlignment.Start),
            caption = MarkdownText("Fruit prices"),
            metadata = meta("table"),
        ),
        MarkdownThematicBreak(meta("rule")),
        MarkdownUnsupportedBlock("math", "E = mc^2", meta("math")),
    ) + images
}
