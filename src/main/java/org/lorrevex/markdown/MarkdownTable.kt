/*
 * The table model: a table has rows of cells, column alignments and an optional caption. Each cell
 * has its own text, header flag, alignment and key.
 */
package org.lorrevex.markdown

data class MarkdownTable(
    val rows: List<MarkdownTableRow>,
    val columnAlignments: List<MarkdownTableAlignment>,
    val caption: MarkdownText?,
    override val metadata: MarkdownNodeMetadata,
) : MarkdownBlock

data class MarkdownTableRow(
    val cells: List<MarkdownTableCell>,
)

data class MarkdownTableCell(
    val text: MarkdownText,
    val header: Boolean,
    val alignment: MarkdownTableAlignment,
    val metadata: MarkdownNodeMetadata,
)

enum class MarkdownTableAlignment { Start, Center, End, Unspecified }
