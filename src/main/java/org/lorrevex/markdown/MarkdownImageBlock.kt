package org.lorrevex.markdown

/**
 * Width and height are the image's pixel size when the document gives it, else null.
 */
data class MarkdownImageBlock(
    val description: String,
    val destination: String,
    val title: String?,
    val caption: MarkdownText?,
    val widthPixels: Int?,
    val heightPixels: Int?,
    override val metadata: MarkdownNodeMetadata,
) : MarkdownBlock
